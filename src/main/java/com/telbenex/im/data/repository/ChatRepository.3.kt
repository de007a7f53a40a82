package com.telbenex.im.data.repository

import com.google.gson.Gson
import com.telbenex.im.core.conversation.ConvIdUtil
import com.telbenex.im.core.session.SessionManager
import com.telbenex.im.data.local.TelbenexDatabase
import com.telbenex.im.data.local.entity.MessageEntity
import com.telbenex.im.domain.model.Message
import java.util.UUID

class ChatRepository(
    private val databaseProvider: () -> TelbenexDatabase,
    private val sessionManager: SessionManager,
) {
    private val gson = Gson()

    suspend fun addPrivateCallRecord(
        friendId: Long,
        callId: String,
        isVideo: Boolean,
        content: String,
        durationSeconds: Int,
        fromMe: Boolean,
    ) {
        // A non-positive friend ID records nothing.
        if (friendId <= 0L) return
        val myUid = sessionManager.uid
        val cid = ConvIdUtil.privateConvId(myUid, friendId)
        // A call ID gives the stable ID "call:<callId>", so recording the same call twice is
        // caught by the checks below. A blank call ID gets a random UUID, which never matches, so
        // every such record is stored.
        val msgId = if (callId.isBlank()) UUID.randomUUID().toString() else "call:$callId"
        // 通话记录可能以任一方为发送者入库，已存在则跳过
        if (databaseProvider().messageDao().findExact("PRIVATE", cid, myUid, msgId) != null) return
        if (databaseProvider().messageDao().findExact("PRIVATE", cid, friendId, msgId) != null) return

        val title = privateDisplayName(friendId)
        ensureConversation(cid, friendId, 1, title, null)
        // A negative duration is stored as 0.
        val payload = gson.toJson(mapOf(
            "content" to content,
            "duration" to durationSeconds.coerceAtLeast(0),
            "callId" to callId,
            "mediaType" to if (isVideo) "video" else "audio",
        ))
        val entity = MessageEntity(
            msgId = msgId,
            convId = cid,
            fromUid = if (fromMe) myUid else friendId,
            toUid = if (fromMe) friendId else myUid,
            msgType = if (isVideo) "video_call" else "voice_call",
            payload = payload,
            seq = System.currentTimeMillis(),
            sendStatus = "read",
        )
        databaseProvider().messageDao().upsert(entity)
        // Only incoming calls count as unread. Outgoing call records are stored already marked as
        // read.
        upsertConversationFromMessage(
            message = entity,
            displayName = title,
            conversationType = 1,
            countUnread = !fromMe,
        )
    }

    suspend fun markMessageFailed(msgId: String) {
        if (msgId.isBlank()) return
        databaseProvider().messageDao().updateStatus(msgId, "failed")
    }

    suspend fun markOutgoingMessageFailed(
        type: String,
        convId: Long,
        msgId: String,
        reason: String,
    ): Boolean {
        val myUid = sessionManager.uid
        if (myUid <= 0L || convId <= 0L || msgId.isBlank()) return false
        // Any other type returns false without touching the database.
        if (type !in setOf("PRIVATE", "GROUP")) return false
        return recordOutgoingFailure(databaseProvider(), myUid, type, convId, msgId, reason)
    }

    // 仅当恰好有一条待发送消息且属于当前可见会话时，才将其标记为发送失败
    suspend fun recordLegacySendFailure(reason: String, visibleConvId: Long): Boolean {
        val myUid = sessionManager.uid
        if (myUid <= 0L || visibleConvId <= 0L) return false
        val db = databaseProvider()
        // Zero pending messages and several pending messages both give null, so nothing is marked
        // and the call returns false.
        val tail = db.messageDao().pendingOutgoing(myUid).singleOrNull() ?: return false
        if (tail.convId != visibleConvId) return false
        return recordOutgoingFailure(db, myUid, tail.conversationType, tail.convId, tail.msgId, reason)
    }

    // deleteConversation 的别名
    suspend fun removeConversation(convId: Long) = deleteConversation(convId)

    suspend fun ensurePrivateConversation(targetId: Long, title: String?, avatar: String?): Long {
        val cid = ConvIdUtil.privateConvId(sessionManager.uid, targetId)
        ensureConversation(cid, targetId, 1, title, avatar)
        return cid
    }

    suspend fun ensureGroupConversation(groupId: Long, title: String?, avatar: String?): Long {
        val cid = ConvIdUtil.groupConvId(groupId)
        // Groups use conversation type 2, while private chats use type 1.
        ensureConversation(cid, groupId, 2, title, avatar)
        return cid
    }

    suspend fun sendText(convId: Long, toUid: Long, content: String, replyTo: Message? = null, burnSeconds: Int = 0) {
        sendPrivateMessage(convId, toUid, "text", payloadWithBurn(mapOf("content" to content), burnSeconds), replyTo)
    }

    suspend fun sendGroupText(convId: Long, content: String, replyTo: Message? = null, mentionUsers: List<MentionUser> = emptyList(), burnSeconds: Int = 0) {
        // Duplicates are dropped by uid, and the first entry's name is kept.
        val uniqueMentions = mentionUsers.distinctBy { it.uid }
        val payload = mutableMapOf<String, Any>("content" to content)
        addBurn(payload, burnSeconds)
        // With no mentions, none of the mention keys are written, so atAll is absent rather than
        // false.
        if (uniqueMentions.isNotEmpty()) {
            val mentionIds = uniqueMentions.map { it.uid }
            val mentionUsersPayload = uniqueMentions.map { mapOf("uid" to it.uid, "user_id" to it.uid, "name" to it.name, "nickname" to it.name) }
            // uid 为 -1 表示 @所有人
            val atAll = uniqueMentions.any { it.uid == -1L }
            // The same ID list goes under several key spellings. Changing one without the others
            // makes them disagree.
            payload["mentions"] = mentionIds
            payload["atList"] = mentionIds
            payload["atUids"] = mentionIds
            payload["at_uids"] = mentionIds
            payload["atUsers"] = mentionUsersPayload
            payload["at_users"] = mentionUsersPayload
            payload["atAll"] = atAll
            payload["at_all"] = atAll
        }
        sendGroupMessage(convId, "text", payload, replyTo)
    }

    suspend fun sendImage(convId: Long, toUid: Long, url: String, width: Int = 0, height: Int = 0, replyTo: Message? = null, burnSeconds: Int = 0) {
        sendPrivateMessage(convId, toUid, "image", mediaPayload(url, width, height, burnSeconds), replyTo)
    }

}
