/*
 * Lazy-list key computed as key(index, items[index]) for each position.
 */
package com.telbenex.im.feature.chat

private class ChatRoomItemKey(
    private val key: (Int, Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(index, items[index])
}
