package com.telbenex.im.data.repository

import com.google.gson.Gson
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
    private val gson: Gson,
) {
    suspend fun failUploadingVideo(msgId: String) {
        val dao = databaseProvider().messageDao()
        val msg = dao.findByMsgId(msgId) ?: return
        // A payload that is not a JSON object is replaced by an empty one, so only the two upload
        // flags survive.
        val p = runCatching { JsonParser.parseString(msg.payload).asJsonObject }.getOrNull() ?: com.google.gson.JsonObject()
        p.addProperty("uploading", false)
        p.addProperty("uploadFailed", true)
        dao.upsert(msg.copy(payload = gson.toJson(p), status = "failed"))
    }

    suspend fun completeUploadingVideo(
        msgId: String,
        convId: Long,
        toUid: Long,
        isGroup: Boolean,
        url: String,
        name: String,
        size: Long,
        width: Int = 0,
        height: Int = 0,
        duration: Long = 0L,
        burnSeconds: Int = 0,
    ) {
        requireWritable()
        val dao = databaseProvider().messageDao()
        val existing = dao.findByMsgId(msgId) ?: return
        // Only the sender's own message in the same conversation is completed; any other row, or a
        // missing one, is left untouched without error.
        if (existing.fromUid != sessionManager.uid || existing.convId != convId) return
        val payloadMap = mediaPayload(
            url,
            width,
            height,
            burnSeconds,
            "name" to name,
            "size" to size,
            "duration" to duration,
        )
        // The payload is rebuilt from these arguments rather than merged into the stored one.
        val msg = existing.copy(payload = gson.toJson(payloadMap), status = "sending")
        // The row is stored as "sending" before the socket send, so it shows that status even if
        // sending fails.
        dao.upsert(msg)
        // Only a malformed reply JSON is tolerated; it is then sent without reply data.
        val replyTo = msg.replyTo?.let { raw ->
            runCatching { JsonParser.parseString(raw).asJsonObject }.getOrNull()
                ?.entrySet()
                ?.mapNotNull { (k, v) -> asJsonCompatible(v)?.let { k to it } }
                ?.toMap()
        }
        val name = if (!isGroup) privateDisplayName(toUid, guestFallback = true) else groupDisplayName(ConvIdUtil.groupIdFromConvId(convId))
        // Type 2 marks a group conversation and 1 a private one; the sender's own message never
        // raises the unread count.
        upsertConversationFromMessage(msg, name, if (isGroup) 2 else 1, incrementUnread = false)
        sendWsMessage(if (isGroup) "GROUP" else "PRIVATE", msg, msg.payload, replyTo)
    }

    suspend fun createUploadingImageMessage(
        convId: Long,
        toUid: Long,
        isGroup: Boolean,
        width: Int = 0,
        height: Int = 0,
        replyTo: Message? = null,
        burnSeconds: Int = 0,
        sourceUri: String = "",
    ): String {
        requireWritable()
        // The returned id is what later completion or failure calls look up.
        val msgId = UUID.randomUUID().toString()
        val payload = mediaPayload(
            "",
            width,
            height,
            burnSeconds,
            "uploading" to true,
            "progress" to 0f,
            "sourceUri" to sourceUri,
        )
        val replyJson = replyTo?.let { toReplyMap(it) }
        // Group messages carry toUid 0, so the group is found only through convId.
        val msg = MessageEntity(
            msgId = msgId,
            convId = convId,
            fromUid = sessionManager.uid,
            toUid = if (isGroup) 0L else toUid,
            type = "image",
            payload = gson.toJson(payload),
            serverTs = System.currentTimeMillis(),
            status = "uploading",
            replyTo = replyJson?.let { gson.toJson(it) },
        )
        val dao = databaseProvider().messageDao()
        dao.upsert(msg)
        val name = if (!isGroup) privateDisplayName(toUid, guestFallback = true) else groupDisplayName(ConvIdUtil.groupIdFromConvId(convId))
        upsertConversationFromMessage(msg, name, if (isGroup) 2 else 1, incrementUnread = false)
        return msgId
    }

}
