/*
 * Fails a pending attachment through failAttachment, keyed by the message's identity and message
 * type.
 */
package com.telbenex.im.feature.chat

import com.telbenex.im.domain.model.Message

internal suspend fun ChatRoomViewModel.failPendingAttachment(message: Message) {
    failAttachment(message.identity, message.msgType)
}
