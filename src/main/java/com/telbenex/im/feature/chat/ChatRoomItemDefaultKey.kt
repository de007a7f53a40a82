/*
 * Lazy-list key built by passing each index and its item to key.
 */
package com.telbenex.im.feature.chat

private class ChatRoomItemDefaultKey(
    private val key: (Int, Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(index, items[index])
}
