package com.telbenex.im.feature.moments

// Default value for list items without an explicit one.
internal object NullItemKey : Function1<Any?, Nothing?> {
    /**
     * Maps every item to null, whatever its type, including null itself.
     */
    override fun invoke(
        item: Any?,
    ): Nothing? = null
}
