/*
 * Lazy-list content type: each item's Message msgType.
 */
package com.telbenex.im.feature.chat

import com.telbenex.im.domain.model.Message

private class ChatRoomItemContentType(
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = (items[index] as Message).msgType
}
