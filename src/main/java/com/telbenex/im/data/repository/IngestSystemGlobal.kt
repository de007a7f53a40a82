/*
 * Stores a system-wide message, then records it under a conversation of type 3 with its unread
 * count raised.
 */
package com.telbenex.im.data.repository

import com.telbenex.im.data.local.TelbenexDatabase
import com.telbenex.im.data.local.entity.MessageEntity

suspend fun ChatRepository.ingestSystemGlobal(db: TelbenexDatabase, entity: MessageEntity) {
    db.messageDao().upsert(entity)
    upsertConversationFromMessage(
        entity,
        targetName = "系统通知",
        type = 3,
        incrementUnread = true
    )
}
