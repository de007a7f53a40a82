/*
 * Stores an outgoing notification reply and then refreshes its conversation summary. The summary
 * shows the payload as a text message in sending state from accountId, and the message timestamp
 * becomes both lastMsgAt and updatedAt.
 */
package com.telbenex.im.data.repository

import com.telbenex.im.data.local.TelbenexDatabase
import com.telbenex.im.data.local.entity.ConversationEntity
import com.telbenex.im.data.local.entity.MessageEntity

internal suspend fun sendNotificationReplyTransaction(
    database: TelbenexDatabase,
    entity: MessageEntity,
    conversation: ConversationEntity,
    accountId: Long,
) {
    database.messageDao().upsert(entity)
    database.conversationDao().upsert(
        conversation.copy(
            lastMsg = entity.payload,
            lastMsgType = "text",
            lastMsgStatus = "sending",
            lastFromUid = accountId,
            lastMsgAt = entity.timestamp,
            updatedAt = entity.timestamp,
        )
    )
}
