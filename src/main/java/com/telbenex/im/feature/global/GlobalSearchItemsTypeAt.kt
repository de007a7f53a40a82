package com.telbenex.im.feature.global

/**
 * Maps a list index to the content type of the item there.
 */
private class GlobalSearchItemsTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
