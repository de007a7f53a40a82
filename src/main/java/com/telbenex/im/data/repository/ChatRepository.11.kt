package com.telbenex.im.data.repository

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.telbenex.im.core.conversation.ConvIdUtil
import com.telbenex.im.core.message.replyMedia
import com.telbenex.im.core.message.toJson
import com.telbenex.im.core.session.SessionManager
import com.telbenex.im.core.ws.TelbenexWsClient
import com.telbenex.im.data.local.TelbenexDatabase
import com.telbenex.im.data.local.entity.MessageEntity
import com.telbenex.im.domain.model.Message
import java.util.UUID

class ChatRepository(
    private val databaseProvider: () -> TelbenexDatabase,
    private val sessionManager: SessionManager,
    private val wsClient: TelbenexWsClient,
    private val requireWritable: () -> Unit,
    private val gson: Gson = Gson()
) {
    private suspend fun sendGroupMessage(
        convId: Long,
        msgType: String,
        payloadMap: Map<String, Any?>,
        replyTo: Message?
    ) {
        requireWritable()
        // A fresh random id per send, so the local row and the socket frame share one msgId.
        val msgId = UUID.randomUUID().toString()
        val payload = gson.toJson(payloadMap)
        val replyMap = replyTo?.let { toReplyMap(it) }
        val entity = MessageEntity(
            msgId = msgId,
            convId = convId,
            fromUid = sessionManager.uid,
            toUid = 0L,
            msgType = msgType,
            payload = payload,
            timestamp = System.currentTimeMillis(),
            status = "sending",
            replyToJson = replyMap?.let { gson.toJson(it) }
        )
        // The row is stored as "sending" before the socket send. If the send throws, the row stays
        // in that status.
        databaseProvider().messageDao().upsert(entity)
        val groupName = groupDisplayName(ConvIdUtil.groupIdFromConvId(convId))
        upsertConversationFromMessage(entity, groupName, 2, false)
        sendWsMessage(
            type = "GROUP",
            entity = entity,
            payload = payload,
            replyJson = replyMap
        )
    }

    private fun sendWsMessage(type: String, entity: MessageEntity, payload: String, replyJson: Map<String, Any?>?) {
        requireWritable()
        val data = mutableMapOf<String, Any?>(
            "msgId" to entity.msgId,
            "convId" to entity.convId,
            "fromUid" to entity.fromUid,
            "toUid" to entity.toUid,
            "msgType" to entity.msgType,
            "payload" to payload,
            "timestamp" to entity.timestamp
        )
        // The replyTo key is omitted entirely, not sent as null, when there is no reply.
        replyJson?.let { data["replyTo"] = it }
        wsClient.send(type, data)
    }

    /**
     * Works on a copy, so the caller's map is left unchanged.
     */
    private fun payloadWithBurn(payload: Map<String, Any?>, burnSeconds: Int): Map<String, Any?> =
        payload.toMutableMap().also { it.addBurn(burnSeconds) }

    private fun mediaPayload(
        url: String,
        width: Int,
        height: Int,
        burnSeconds: Int,
        vararg extras: Pair<String, Any?>
    ): Map<String, Any?> =
        mutableMapOf<String, Any?>("content" to url).apply {
            // Dimensions are included only when both are positive, never just one of them.
            if (width > 0 && height > 0) {
                put("width", width)
                put("height", height)
            }
            // Blank strings and non-positive numbers are left out of the payload
            extras.forEach { (key, value) ->
                when (value) {
                    is String -> if (value.isNotBlank()) put(key, value)
                    is Number -> if (value.toLong() > 0L) put(key, value)
                    else -> put(key, value)
                }
            }
            addBurn(burnSeconds)
        }

    /**
     * Negative values are clamped to 0, and 0 adds nothing, so a message without burn carries
     * neither key. A positive value is written under both camelCase and snake_case names.
     */
    private fun MutableMap<String, Any?>.addBurn(burnSeconds: Int) {
        val seconds = burnSeconds.coerceAtLeast(0)
        if (seconds > 0) {
            put("burnSeconds", seconds)
            put("burn_seconds", seconds)
        }
    }

    /**
     * Turns a Gson tree into plain Kotlin values: null, Boolean, Number, String, List or Map.
     * Other primitives fall back to their string form.
     */
    private fun asJsonCompatible(element: JsonElement): Any? = when {
        element.isJsonNull -> null
        element.isJsonPrimitive -> element.asJsonPrimitive.let { primitive ->
            when {
                primitive.isBoolean -> primitive.asBoolean
                primitive.isNumber -> primitive.asNumber
                primitive.isString -> primitive.asString
                else -> primitive.toString()
            }
        }
        element.isJsonArray -> element.asJsonArray.map { asJsonCompatible(it) }
        element.isJsonObject -> element.asJsonObject.entrySet().associate { it.key to asJsonCompatible(it.value) }
        else -> element.toString()
    }

    /**
     * Several fields appear under both snake_case and camelCase keys with the same value.
     */
    private suspend fun toReplyMap(message: Message): Map<String, Any?> =
        mapOf(
            "convId" to message.convId,
            "type" to message.conversationType,
            "msg_id" to message.msgId,
            "msgId" to message.msgId,
            "from_uid" to message.fromUid,
            "fromUid" to message.fromUid,
            "from_name" to replySnapshotSenderName(message),
            "msg_type" to message.msgType,
            "msgType" to message.msgType,
            "content" to replyPreviewContent(message.msgType, message.payload),
            "replyMedia" to replyMedia(message.msgType, message.payload).toJson(),
            "local_seq" to message.localSeq,
            "localSeq" to message.localSeq
        )

    /**
     * Fallback order for your own messages: nickname, then username, then "用户<uid>". For others:
     * group member nickname (groups only), then friend name, then the same placeholder.
     */
    private suspend fun replySnapshotSenderName(message: Message): String {
        if (message.fromUid == sessionManager.uid) {
            return sessionManager.nickname.takeUnless { it.isNullOrBlank() }
                ?: sessionManager.username.takeUnless { it.isNullOrBlank() }
                ?: "用户${message.fromUid}"
        }
        val db = databaseProvider()
        if (message.conversationType == "GROUP") {
            db.groupDao().findMember(ConvIdUtil.groupIdFromConvId(message.convId), message.fromUid)?.nickname
                ?.takeIf { it.isNotBlank() }
                ?.let { return it }
        }
        return db.friendDao().findById(sessionManager.uid, message.fromUid)?.name
            ?.takeIf { it.isNotBlank() }
            ?: "用户${message.fromUid}"
    }

    /**
     * Single-item form of the batch delete.
     */
    suspend fun deleteConversation(convId: Long) {
        deleteConversations(listOf(convId))
    }

}
