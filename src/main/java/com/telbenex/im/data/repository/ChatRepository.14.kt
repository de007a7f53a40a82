package com.telbenex.im.data.repository

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.telbenex.im.core.network.longOrZero
import com.telbenex.im.core.network.stringOrNull
import com.telbenex.im.core.session.SessionManager
import com.telbenex.im.data.local.TelbenexDatabase
import com.telbenex.im.data.local.entity.ConversationEntity
import com.telbenex.im.data.local.entity.MessageEntity
import com.telbenex.im.data.local.entity.MessageMutationEntity

class ChatRepository(
    private val databaseProvider: () -> TelbenexDatabase,
    val sessionManager: SessionManager,
    val gson: Gson,
) {
    // Removes the recalled message rows and stores a system notice in their place.
    private suspend fun handleRecallSystemEvent(data: JsonObject) {
        // A missing or non-positive convId drops the event; a missing msgId returns earlier.
        val convId = data.longOrZero("convId", "conv_id")
        val targetMsgId = data.stringOrNull("msgId", "msg_id") ?: return
        if (convId <= 0) return
        val actorUid = data.longOrZero("actorUid", "fromUid")
        val content = data.stringOrNull("content")
            ?: (data.stringOrNull("actorName").orEmpty() + " 撤回了一条消息").trim()
        // A missing or non-positive timestamp falls back to the local clock.
        val createdAt = data.longOrZero("timestamp").takeIf { it > 0 } ?: System.currentTimeMillis()
        val placeholder = MessageEntity(
            msgId = "recall:$targetMsgId",
            convId = convId,
            fromUid = 0L,
            toUid = 0L,
            msgType = "system",
            payload = gson.toJson(mapOf("content" to content)),
            timestamp = createdAt,
            status = "read",
        )
        val messageDao = databaseProvider().messageDao()
        val burnedRows = messageDao.matching(convId, targetMsgId)
        burnedRows.forEach { burned ->
            if (actorUid > 0L && burned.fromUid != actorUid) return@forEach
            // The mutation record is marked read before its message row is deleted; a fresh record
            // is created when none exists.
            val mutation = databaseProvider().featureDao().mutation(burned.key.token)
                ?: MessageMutationEntity(burned.key.token)
            databaseProvider().featureDao().putMutation(mutation.copy(read = true))
            messageDao.deleteExact(
                burned.conversationType,
                convId,
                burned.fromUid,
                targetMsgId,
            )
        }
        // The placeholder id is derived from the target id, so a repeated event upserts the same
        // row instead of adding another.
        messageDao.upsert(placeholder)
        upsertConversationFromMessage(
            message = placeholder,
            targetName = "系统消息",
            type = if (data.has("groupId")) 2 else 1,
            incrementUnread = true,
        )
    }

    suspend fun upsertConversationFromMessage(
        message: MessageEntity,
        targetName: String,
        type: Int,
        incrementUnread: Boolean,
    ) {
        val dao = databaseProvider().conversationDao()
        val existing = dao.findById(message.convId)
        // Example: existing unread 3 with incrementUnread gives 4; with no row it gives 1.
        val unread = if (incrementUnread) (existing?.unread ?: 0) + 1 else existing?.unread ?: 0
        // An older message only updates unread and keeps the current preview, except for type 3
        // with a blank preview. Equal timestamps replace it.
        if (existing != null && existing.lastMsgAt > message.timestamp && (type != 3 || existing.lastMsg.isNotBlank())) {
            dao.upsert(
                existing.copy(
                    unread = unread,
                )
            )
            return
        }
        // Groups use convId; for private chats it is the other party, e.g. uid 5 sending to 9
        // while logged in as 5 gives 9.
        val targetId = existing?.targetId ?: if (type == 2) message.convId else if (message.fromUid == sessionManager.uid) message.toUid else message.fromUid
        dao.upsert(
            ConversationEntity(
                convId = message.convId,
                type = existing?.type ?: type,
                ownerUid = existing?.ownerUid ?: sessionManager.uid,
                targetId = targetId,
                lastMsg = message.payload,
                msgType = message.msgType,
                status = message.status,
                lastSenderUid = message.fromUid,
                lastMsgTime = message.timestamp,
                lastMsgAt = message.timestamp,
                unread = unread,
                mute = existing?.mute ?: false,
                pinned = existing?.pinned ?: false,
                name = resolvedConversationName(
                    oldName = existing?.name,
                    targetName = targetName,
                    type = type,
                    message = message,
                ),
                avatar = existing?.avatar,
                burnSeconds = existing?.burnSeconds ?: 0,
            )
        )
    }

    /**
     * Returns the first present key among content, url and name, or an empty string if none;
     * non-object JSON and parse failures return the raw payload.
     */
    private fun extractPayloadContent(payload: String): String = runCatching {
        val json = JsonParser.parseString(payload)
        if (json.isJsonObject) {
            json.asJsonObject.stringOrNull("content", "url", "name").orEmpty()
        } else {
            payload
        }
    }.getOrElse { payload }

    private fun replyPreviewContent(msgType: String, payload: String): String {
        val content = extractPayloadContent(payload).trim()
        return when (msgType) {
            "image" -> content.takeUnless(::looksLikeMediaPath) ?: "[图片]"
            "sticker" -> "[表情]"
            "voice" -> "[语音]"
            "video" -> content.takeIf { it.isNotBlank() && !looksLikeMediaPath(it) } ?: "[视频]"
            "file" -> content.ifBlank { "[文件]" }
            "text" -> content.ifBlank { payload }
            "system" -> content.ifBlank { payload }
            else -> content.ifBlank { payload }
        }
    }

    private fun looksLikeMediaPath(path: String): Boolean {
        val lower = path.lowercase()
        // Case-insensitive; the "/upload" substring also covers the "/uploads/" prefix.
        return lower.startsWith("http://") || lower.startsWith("https://") || lower.startsWith("/api/") || lower.startsWith("/uploads/") || lower.contains("/upload")
    }

    private suspend fun privateDisplayName(targetId: Long, guestFallback: Boolean = false): String {
        if (targetId == sessionManager.uid) return "我的收藏"
        val friend = databaseProvider().friendDao().findById(sessionManager.uid, targetId)
        return when {
            // A remark wins over the name; the guest label needs guestFallback and a positive id,
            // otherwise the result is empty.
            !friend?.remark.isNullOrBlank() -> friend!!.remark!!
            !friend?.name.isNullOrBlank() -> friend!!.name!!
            guestFallback && targetId > 0 -> "【访客】用户$targetId"
            else -> ""
        }
    }
}
