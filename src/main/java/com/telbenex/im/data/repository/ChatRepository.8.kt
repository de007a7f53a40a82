package com.telbenex.im.data.repository

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.telbenex.im.core.conversation.ConvIdUtil
import com.telbenex.im.core.network.longOrZero
import com.telbenex.im.core.session.SessionManager
import com.telbenex.im.data.local.TelbenexDatabase
import com.telbenex.im.data.local.entity.MessageEntity
import com.telbenex.im.domain.model.Message
import kotlinx.coroutines.CoroutineScope
import java.util.UUID

class ChatRepository(
    private val databaseProvider: () -> TelbenexDatabase,
    private val sessionManager: SessionManager,
    private val ensureConnected: suspend () -> Unit = {},
    private val sendWs: (String) -> Unit,
    private val scope: CoroutineScope,
    private val requireWritable: () -> Unit = {},
) {
    private val gson = Gson()

    suspend fun sendVoice(convId: Long, toUid: Long, url: String, duration: Int, size: Long, replyTo: Message? = null, burnSeconds: Int = 0) {
        sendPrivateMessage(convId, toUid, "voice", payloadWithBurn(mapOf("content" to url, "duration" to duration, "size" to size), burnSeconds), replyTo)
    }

    // Stores a local voice message in the "uploading" state and returns its msgId.
    suspend fun createUploadingVoiceMessage(
        convId: Long,
        toUid: Long,
        isGroup: Boolean,
        localPath: String,
        duration: Int,
        size: Long,
        replyTo: Message?,
        burnSeconds: Int,
    ): String {
        // Checked before any row is written, so a refusal leaves neither a message nor a
        // conversation update behind.
        requireWritable()
        val payload = mediaPayload(
            "",
            0,
            0,
            burnSeconds,
            "localPath" to localPath,
            "duration" to duration,
            "size" to size,
            "uploading" to true,
        )
        // The random UUID is the key that the progress, fail and complete calls look up later, so
        // the caller must keep the returned value. Group messages carry toUid 0.
        val message = MessageEntity(
            msgId = UUID.randomUUID().toString(),
            convId = convId,
            fromUid = sessionManager.getUid(),
            toUid = if (isGroup) 0 else toUid,
            msgType = "voice",
            payload = gson.toJson(payload),
            createdAt = System.currentTimeMillis(),
            status = "uploading",
            replyTo = replyTo?.toReplyMap()?.let(gson::toJson),
        )
        databaseProvider().messageDao().upsert(message)
        // The conversation kind is 2 for groups and 1 for private chats, matching the display name
        // chosen.
        upsertConversationFromMessage(
            message,
            if (isGroup) groupDisplayName(ConvIdUtil.groupIdFromConvId(convId)) else privateDisplayName(toUid, true),
            if (isGroup) 2 else 1,
            false,
        )
        return message.msgId
    }

    // Progress and failure reuse the image routines, which work only from the msgId.
    suspend fun updateUploadingVoiceProgress(msgId: String, progress: Float) = updateUploadingImageProgress(msgId, progress)

    suspend fun failUploadingVoice(msgId: String) = failUploadingImage(msgId)

    suspend fun completeUploadingVoice(msgId: String, isGroup: Boolean, url: String) {
        requireWritable()
        val dao = databaseProvider().messageDao()
        // Returns silently when the row is gone, for example if it was deleted during upload, and
        // nothing is sent.
        val existing = dao.findByMsgId(msgId) ?: return
        val payload = JsonParser.parseString(existing.payload).asJsonObject
        // Rebuilds the payload from scratch, so localPath and the uploading flag are dropped. Burn
        // time is read under either key name and is 0 when absent.
        val updatedPayload = payloadWithBurn(
            mapOf(
                "content" to url,
                "duration" to payload.longOrZero("duration"),
                "size" to payload.longOrZero("size"),
            ),
            payload.longOrZero("burnSeconds", "burn_seconds").toInt(),
        )
        val updated = existing.copy(
            payload = gson.toJson(updatedPayload),
            status = "sending",
        )
        // Stored as "sending" before the socket send, so the row is in that state whatever the
        // send does.
        dao.upsert(updated)
        // Reply data is turned back into a map, and entries that asJsonCompatible maps to null are
        // left out.
        val replyTo = existing.replyTo?.let { raw ->
            JsonParser.parseString(raw).asJsonObject.entrySet().mapNotNull { (key, value) ->
                asJsonCompatible(value)?.let { key to it }
            }.toMap()
        }
        upsertConversationFromMessage(
            updated,
            if (isGroup) groupDisplayName(ConvIdUtil.groupIdFromConvId(existing.convId)) else privateDisplayName(existing.toUid, true),
            if (isGroup) 2 else 1,
            false,
        )
        sendWsMessage(if (isGroup) "GROUP" else "PRIVATE", updated, updated.payload, replyTo)
    }

    suspend fun sendGroupVoice(convId: Long, url: String, duration: Int, size: Long, replyTo: Message? = null, burnSeconds: Int = 0) {
        sendGroupMessage(convId, "voice", payloadWithBurn(mapOf("content" to url, "duration" to duration, "size" to size), burnSeconds), replyTo)
    }

    suspend fun sendSticker(convId: Long, toUid: Long, url: String, width: Int, height: Int, replyTo: Message? = null, burnSeconds: Int = 0) {
        sendPrivateMessage(convId, toUid, "sticker", payloadWithBurn(mapOf("content" to url, "width" to width, "height" to height, "format" to "webp"), burnSeconds), replyTo)
    }

    suspend fun sendGroupSticker(convId: Long, url: String, width: Int, height: Int, replyTo: Message? = null, burnSeconds: Int = 0) {
        sendGroupMessage(convId, "sticker", payloadWithBurn(mapOf("content" to url, "width" to width, "height" to height, "format" to "webp"), burnSeconds), replyTo)
    }

}
