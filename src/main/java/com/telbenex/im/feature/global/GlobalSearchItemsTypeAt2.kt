package com.telbenex.im.feature.global

/**
 * Applies contentType to items[index]; an index outside the list throws.
 */
private class GlobalSearchItemsTypeAt2(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
