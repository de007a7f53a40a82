package com.telbenex.im.data.repository

import com.telbenex.im.data.local.entity.ConversationEntity
import com.telbenex.im.data.local.entity.MessageEntity
import com.telbenex.im.domain.model.Conversation
import com.telbenex.im.domain.model.Message

// Row-to-model mappings for messages and conversations; the rows' own column names are kept.
internal fun MessageEntity.toDomain() = Message(
    localSeq = localSeq,
    msgId = msgId,
    convId = convId,
    fromUid = fromUid,
    toUid = toUid,
    msgType = msgType,
    payload = payload,
    timestamp = timestamp,
    status = status,
    replyTo = replyTo,
    conversationType = conversationType,
    editRevision = editRevision,
    editedAt = editedAt,
)

// The stored name is the title; the display decorations (account status, group sender) are added
// by the list's view model.
internal fun ConversationEntity.toDomain() = Conversation(
    convId = convId,
    type = type,
    targetId = targetId,
    title = name,
    avatar = avatar,
    lastMsg = lastMsg,
    lastMsgType = lastMsgType,
    lastMsgAt = lastMsgAt,
    unread = unread,
    pinned = pinned,
    mute = mute,
    lastMsgStatus = lastMsgStatus,
    lastFromUid = lastFromUid,
    burnSeconds = burnSeconds,
)
