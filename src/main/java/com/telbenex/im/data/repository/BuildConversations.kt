package com.telbenex.im.data.repository

import com.telbenex.im.data.local.entity.ConversationEntity
import com.telbenex.im.data.local.entity.MessageEntity
import com.telbenex.im.domain.model.Conversation

/**
 * Builds the conversation list from the conversation rows.
 *
 * For the hub conversation (convId == 999999) the preview, last-message type,
 * time, status and sender are overlaid from [hubChatEntity] when it is not
 * null; otherwise the row's own values stand.
 *
 * Sort: pinned first, then newest activity (`lastMsgAt`) descending.
 */
internal fun buildConversations(
    list: List<ConversationEntity>,
    hubChatEntity: MessageEntity?,
): List<Conversation> =
    list.map { entity ->
        val base = entity.toDomain()
        // The overlaid timestamp replaces lastMsgAt, so the hub conversation's place in the sorted
        // list follows hubChatEntity rather than its own row.
        if (entity.convId == 999999L && hubChatEntity != null) {
            // Fields not listed, such as pinned, keep the row's values, so a pinned hub stays in
            // the pinned group.
            base.copy(
                lastMsg = displayLastMessage(
                    hubChatEntity.msgType,
                    hubChatEntity.payload,
                ),
                lastMsgType = hubChatEntity.msgType,
                lastMsgAt = hubChatEntity.timestamp,
                lastMsgStatus = hubChatEntity.status,
                lastFromUid = hubChatEntity.fromUid,
            )
        } else {
            base
        }
    }.sortedWith(compareByDescending<Conversation> { it.pinned }.thenByDescending { it.lastMsgAt })
