package com.telbenex.im.feature.global

/**
 * Key function that returns null for every item it receives.
 */
private object GlobalSearchItemsNullKey : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
