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

    suspend fun sendGroupImage(convId: Long, url: String, width: Int, height: Int, replyTo: Message?, burnSeconds: Int) {
        sendGroupMessage(convId, "image", mediaPayload(url, width, height, burnSeconds), replyTo)
    }

    // Marks a pending upload as failed, keeping whatever payload fields could be parsed.
    suspend fun failUploadingFile(msgId: String) {
        val dao = databaseProvider().messageDao()
        // An unknown msgId is ignored without error.
        val entity = dao.findByMsgId(msgId) ?: return
        // An unparseable payload is replaced by an empty object, so only the two flags set below
        // survive and name, size and content are lost.
        val payload = runCatching { JsonParser.parseString(entity.payload).asJsonObject }.getOrNull() ?: JsonObject()
        payload.addProperty("uploading", false)
        payload.addProperty("uploadFailed", true)
        dao.upsert(entity.copy(payload = gson.toJson(payload), status = "failed"))
    }
    suspend fun sendFile(convId: Long, toUid: Long, url: String, name: String, size: Long, replyTo: Message? = null, burnSeconds: Int = 0) {
        sendPrivateMessage(convId, toUid, "file", payloadWithBurn(mapOf("content" to url, "name" to name, "size" to size), burnSeconds), replyTo)
    }

    suspend fun sendGroupFile(convId: Long, url: String, name: String, size: Long, replyTo: Message? = null, burnSeconds: Int = 0) {
        sendGroupMessage(convId, "file", payloadWithBurn(mapOf("content" to url, "name" to name, "size" to size), burnSeconds), replyTo)
    }

    // Stores a local placeholder file message while the upload runs and returns its msgId.
    suspend fun createUploadingFileMessage(
        convId: Long,
        toUid: Long,
        isGroup: Boolean,
        name: String,
        size: Long,
        replyTo: Message? = null,
        burnSeconds: Int = 0
    ): String {
        // Runs before the id is made or anything is written.
        requireWritable()
        val msgId = UUID.randomUUID().toString()
        val payload = payloadWithBurn(
            mapOf(
                "content" to "",
                "name" to name,
                "size" to size,
                "uploading" to true,
                "progress" to 0f
            ),
            burnSeconds
        )
        val replyMap = replyTo?.let { toReplyMap(it) }
        val entity = MessageEntity(
            msgId = msgId,
            convId = convId,
            fromUid = sessionManager.uid,
            toUid = if (isGroup) 0L else toUid,
            msgType = "file",
            payload = gson.toJson(payload),
            timestamp = System.currentTimeMillis(),
            status = "uploading",
            reply = replyMap?.let { gson.toJson(it) }
        )
        val dao = databaseProvider().messageDao()
        dao.upsert(entity)
        val title = if (isGroup) groupDisplayName(ConvIdUtil.groupIdFromConvId(convId)) else privateDisplayName(toUid, true)
        // The unread count is not raised because the sender is the local user.
        upsertConversationFromMessage(entity, title, if (isGroup) 2 else 1, incrementUnread = false)
        return msgId
    }

    suspend fun updateUploadingFileProgress(msgId: String, progress: Float) {
        val dao = databaseProvider().messageDao()
        val entity = dao.findByMsgId(msgId) ?: return
        // As when failing, an unparseable payload restarts from an empty object.
        val payload = runCatching { JsonParser.parseString(entity.payload).asJsonObject }.getOrNull() ?: JsonObject()
        payload.addProperty("uploading", true)
        // Progress is clamped to 0..1, so 1.3 is stored as 1.0 and -0.2 as 0.0.
        payload.addProperty("progress", progress.coerceIn(0f, 1f))
        dao.upsert(entity.copy(payload = gson.toJson(payload), status = "uploading"))
    }

}
