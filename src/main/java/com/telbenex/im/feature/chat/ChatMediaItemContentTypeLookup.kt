/*
 * Adapts an item-based content-type function to the grid's index-based lookup by indexing into
 * items.
 */
package com.telbenex.im.feature.chat

private class ChatMediaItemContentTypeLookup(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
