package com.telbenex.im.data.repository

import androidx.room.withTransaction
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.telbenex.im.core.conversation.ConvIdUtil
import com.telbenex.im.core.session.SessionManager
import com.telbenex.im.data.local.TelbenexDatabase
import com.telbenex.im.data.local.entity.MessageEntity
import com.telbenex.im.domain.model.Message

class ChatRepository(
    private val databaseProvider: () -> TelbenexDatabase,
    private val sessionManager: SessionManager,
    private val requireWritable: () -> Unit
) {
    private val gson = Gson()

    suspend fun updateUploadingImageProgress(msgId: String, progress: Float) {
        val dao = databaseProvider().messageDao()
        // An unknown msgId leaves the database untouched.
        val existing = dao.findByMsgId(msgId) ?: return
        // A payload that is not a JSON object, or that fails to parse, is replaced by an empty
        // object, so only the keys written below survive.
        val payloadObj = runCatching { JsonParser.parseString(existing.payload).asJsonObject }.getOrNull()
            ?: JsonObject()
        payloadObj.addProperty("uploading", true)
        // Progress is clamped to 0..1, so 1.3 is stored as 1.0 and -0.2 as 0.0.
        payloadObj.addProperty("progress", progress.coerceIn(0f, 1f))
        dao.upsert(
            existing.copy(payload = gson.toJson(payloadObj), status = "uploading")
        )
    }

    suspend fun updateUploadingImageLocalPath(
        msgId: String,
        localPath: String,
        filename: String = "",
        mimeType: String = "image/jpeg",
        width: Int = 0,
        height: Int = 0
    ) {
        val dao = databaseProvider().messageDao()
        val existing = dao.findByMsgId(msgId) ?: return
        val payloadObj = runCatching { JsonParser.parseString(existing.payload).asJsonObject }.getOrNull()
            ?: JsonObject()
        payloadObj.addProperty("localPath", localPath)
        payloadObj.addProperty("uploadFilename", filename)
        payloadObj.addProperty("uploadMimeType", mimeType)
        // Dimensions are written only when both are positive; otherwise any earlier width and
        // height stay in the payload.
        if (width > 0 && height > 0) {
            payloadObj.addProperty("width", width)
            payloadObj.addProperty("height", height)
        }
        dao.upsert(
            existing.copy(payload = gson.toJson(payloadObj), status = "uploading")
        )
    }

    suspend fun beginRetryImage(msgId: String): Message? = beginRetryMedia(msgId, "image")

    suspend fun beginRetryVoice(msgId: String): Message? = beginRetryMedia(msgId, "voice")

    suspend fun beginRetryAttachment(identity: String, msgType: String): Message? {
        // Only "video" and "file" are accepted; any other type throws IllegalArgumentException.
        require(msgType in setOf("video", "file"))
        return beginRetryMedia(identity, msgType)
    }

    suspend fun updatePendingAttachment(
        identity: String,
        path: String,
        filename: String,
        mimeType: String
    ): Boolean {
        val database = databaseProvider()
        var updated = false
        // The result is captured from inside the transaction block and returned after it commits.
        database.withTransaction {
            updated = updatePendingAttachmentInTransaction(
                database,
                identity,
                path,
                filename,
                mimeType
            )
        }
        return updated
    }

    private suspend fun beginRetryMedia(msgId: String, msgType: String): Message? {
        // The writable check runs before the transaction opens.
        requireWritable()
        val database = databaseProvider()
        return database.withTransaction {
            beginRetryMediaInTransaction(database, msgId, msgType)
        }
    }

    suspend fun failUploadingImage(msgId: String) {
        val dao = databaseProvider().messageDao()
        val existing = dao.findByMsgId(msgId) ?: return
        val payloadObj = runCatching { JsonParser.parseString(existing.payload).asJsonObject }.getOrNull()
            ?: JsonObject()
        payloadObj.addProperty("uploading", false)
        payloadObj.addProperty("uploadFailed", true)
        dao.upsert(
            existing.copy(payload = gson.toJson(payloadObj), status = "failed")
        )
    }

    suspend fun completeUploadingImage(
        msgId: String,
        convId: Long,
        toUid: Long,
        isGroup: Boolean,
        url: String,
        width: Int = 0,
        height: Int = 0,
        burnSeconds: Int = 0
    ) {
        requireWritable()
        val dao = databaseProvider().messageDao()
        val found = dao.findByMsgId(msgId)
        val payload = mediaPayload(
            url = url,
            width = width,
            height = height,
            burnSeconds = burnSeconds
        )
        // When no row exists, a fresh outgoing image row is created; group messages get toUid 0.
        val existing = found ?: MessageEntity(
            msgId = msgId,
            convId = convId,
            fromUid = sessionManager.getUid(),
            toUid = if (isGroup) 0L else toUid,
            msgType = "image",
            payload = gson.toJson(payload),
            timestamp = System.currentTimeMillis()
        )
        // The stored payload is replaced wholesale by the media payload, so upload keys such as
        // progress and localPath are not carried over.
        val entity = existing.copy(payload = gson.toJson(payload), status = "sending")
        // The row is saved as "sending" before the conversation update and the socket send.
        dao.upsert(entity)
        // Reply metadata is forwarded with the outgoing message; entries without a JSON-compatible value are dropped.
        val replyTo = entity.replyTo?.let { raw ->
            runCatching { JsonParser.parseString(raw).asJsonObject }.getOrNull()
                ?.entrySet()
                ?.mapNotNull { (key, value) -> asJsonCompatible(value)?.let { key to it } }
                ?.toMap()
        }
        val convDisplayName = if (!isGroup) {
            privateDisplayName(toUid, guestFallback = true)
        } else {
            groupDisplayName(ConvIdUtil.groupIdFromConvId(convId))
        }
        // The conversation type is 2 for groups and 1 for private chats.
        upsertConversationFromMessage(entity, convDisplayName, if (isGroup) 2 else 1, false)
        sendWsMessage(if (isGroup) "GROUP" else "PRIVATE", entity, entity.payload, replyTo)
    }
}
