package com.telbenex.im.data.repository

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.telbenex.im.core.conversation.ConvIdUtil
import com.telbenex.im.core.session.SessionManager
import com.telbenex.im.data.local.TelbenexDatabase
import com.telbenex.im.data.local.entity.MessageEntity
import com.telbenex.im.domain.model.Message
import java.util.UUID

class ChatRepository(
    private val databaseProvider: () -> TelbenexDatabase,
    private val sessionManager: SessionManager,
    private val requireWritable: () -> Unit,
    private val gson: Gson
) {
    suspend fun sendVideo(
        convId: Long,
        toUid: Long,
        url: String,
        name: String,
        size: Long,
        width: Int = 0,
        height: Int = 0,
        duration: Long = 0,
        replyTo: Message? = null,
        burnSeconds: Int = 0
    ) {
        sendPrivateMessage(
            convId = convId,
            toUid = toUid,
            msgType = "video",
            payloadMap = mediaPayload(
                url,
                width,
                height,
                burnSeconds,
                "name" to name,
                "size" to size,
                "duration" to duration
            ),
            replyTo = replyTo
        )
    }

    suspend fun sendGroupVideo(
        convId: Long,
        url: String,
        name: String,
        size: Long,
        width: Int = 0,
        height: Int = 0,
        duration: Long = 0,
        replyTo: Message? = null,
        burnSeconds: Int = 0
    ) {
        sendGroupMessage(
            convId = convId,
            msgType = "video",
            payloadMap = mediaPayload(
                url,
                width,
                height,
                burnSeconds,
                "name" to name,
                "size" to size,
                "duration" to duration
            ),
            replyTo = replyTo
        )
    }

    suspend fun createUploadingVideoMessage(
        convId: Long,
        toUid: Long,
        isGroup: Boolean,
        name: String,
        size: Long,
        width: Int = 0,
        height: Int = 0,
        duration: Long = 0,
        replyTo: Message? = null,
        burnSeconds: Int = 0
    ): String {
        requireWritable()
        // Returned to the caller, which passes it back for progress and completion updates.
        val msgId = UUID.randomUUID().toString()
        // The URL is filled in once the upload completes
        val payloadMap = mediaPayload(
            "",
            width,
            height,
            burnSeconds,
            "name" to name,
            "size" to size,
            "duration" to duration,
            "uploading" to true,
            "progress" to 0f
        )
        val replyMap = replyTo?.toReplyMap()
        val entity = MessageEntity(
            msgId = msgId,
            convId = convId,
            fromUid = sessionManager.uid,
            toUid = if (isGroup) 0 else toUid,
            type = "video",
            payload = gson.toJson(payloadMap),
            createdAt = System.currentTimeMillis(),
            status = "uploading",
            replyTo = replyMap?.let { gson.toJson(it) }
        )
        val messageDao = databaseProvider().messageDao()
        // The message is stored before the conversation row is derived from it.
        messageDao.upsert(entity)
        val targetName = if (isGroup) groupDisplayName(ConvIdUtil.groupIdFromConvId(convId)) else privateDisplayName(toUid, guestFallback = true)
        // Unread stays unchanged because this is the user's own outgoing message; type is 2 for
        // groups and 1 for private chats.
        upsertConversationFromMessage(entity, targetName, type = if (isGroup) 2 else 1, incrementUnread = false)
        return msgId
    }

    suspend fun updateUploadingVideoProgress(msgId: String, progress: Float) {
        val messageDao = databaseProvider().messageDao()
        // A message that is no longer stored is silently skipped.
        val entity = messageDao.findByMsgId(msgId) ?: return
        // A payload that fails to parse is replaced by an empty object, so the saved payload then
        // holds only the uploading and progress keys.
        val payload = runCatching {
            JsonParser.parseString(entity.payload).asJsonObject
        }.getOrElse { JsonObject() }
        payload.addProperty("uploading", true)
        // Progress is clamped to 0..1, so 1.3 is stored as 1.0 and -0.2 as 0.0.
        payload.addProperty("progress", progress.coerceIn(0f, 1f))
        messageDao.upsert(entity.copy(payload = gson.toJson(payload), status = "uploading"))
    }

    suspend fun completeUploadingFile(
        msgId: String,
        convId: Long,
        toUid: Long,
        isGroup: Boolean,
        url: String,
        name: String,
        size: Long,
        burnSeconds: Int
    ) {
        requireWritable()
        val messageDao = databaseProvider().messageDao()
        val entity = messageDao.findByMsgId(msgId) ?: return
        // Only the sender's own message in this conversation may be completed
        if (entity.fromUid != sessionManager.uid || entity.convId != convId) return
        // The payload is rebuilt from scratch, so the uploading, progress, width, height and
        // duration keys of the placeholder are not carried over.
        val payloadMap = payloadWithBurn(
            mapOf(
                "content" to url,
                "name" to name,
                "size" to size
            ),
            burnSeconds
        )
        val updated = entity.copy(
            payload = gson.toJson(payloadMap),
            status = "sending"
        )
        // The message is saved as "sending" before it goes over the socket.
        messageDao.upsert(updated)
        // Malformed stored reply JSON yields null, and entries whose values have no
        // JSON-compatible form are dropped.
        val replyJson = updated.replyTo
            ?.let { raw -> runCatching { JsonParser.parseString(raw).asJsonObject }.getOrNull() }
            ?.entrySet()
            ?.mapNotNull { (key, value) -> value.asJsonCompatible()?.let { key to it } }
            ?.toMap()
        val targetName = if (isGroup) {
            groupDisplayName(ConvIdUtil.groupIdFromConvId(convId))
        } else {
            privateDisplayName(toUid, guestFallback = true)
        }
        upsertConversationFromMessage(updated, targetName, if (isGroup) 2 else 1, incrementUnread = false)
        sendWsMessage(
            type = if (isGroup) "GROUP" else "PRIVATE",
            entity = updated,
            payload = updated.payload,
            replyJson = replyJson
        )
    }

}
