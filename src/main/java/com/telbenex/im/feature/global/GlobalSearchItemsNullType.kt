package com.telbenex.im.feature.global

/**
 * Content-type function that ignores its item and always returns null.
 */
private object GlobalSearchItemsNullType : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
