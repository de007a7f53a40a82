package com.telbenex.im.feature.chat

/** Item function that yields null for every item. */
private object NullItemKey : (Any?) -> Nothing? {
    /**
     * Returns null for any input, including null. The Nothing? type allows no other value.
     */
    override fun invoke(item: Any?): Nothing? = null
}
