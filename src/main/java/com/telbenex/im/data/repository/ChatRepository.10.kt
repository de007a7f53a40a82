package com.telbenex.im.data.repository

import com.google.gson.Gson
import com.telbenex.im.core.session.SessionManager
import com.telbenex.im.data.local.TelbenexDatabase
import com.telbenex.im.data.local.entity.MessageEntity
import com.telbenex.im.domain.model.Message
import com.telbenex.im.domain.model.canForward
import com.telbenex.im.domain.model.hasBurnContent
import com.telbenex.im.domain.model.localOnly
import java.util.UUID

class ChatRepository(
    private val databaseProvider: () -> TelbenexDatabase,
    private val sessionManager: SessionManager,
    private val requireWritable: () -> Unit,
    private val gson: Gson,
) {
    suspend fun forwardMessage(
        source: Message,
        targetId: Long,
        isGroup: Boolean,
        title: String?,
        avatar: String?,
    ) {
        requireWritable()
        require(canForward(source)) { "此消息不支持转发" }
        val convId = if (isGroup) {
            ensureGroupConversation(targetId, title, avatar)
        } else {
            ensurePrivateConversation(targetId, title, avatar)
        }
        // This check runs after the target conversation is ensured, so a refused message can still
        // leave that conversation created.
        require(!localOnly(source) && !hasBurnContent(source)) { "此消息不支持转发" }
        val mutation = databaseProvider().featureDao().mutation(source.key.token)
        // A missing mutation row passes; only an explicit deleted flag rejects the forward.
        check(mutation?.deleted != true) { "消息已删除" }
        var effectivePayload = withForwardMetadata(source.payload, source)
        // Forwarding to oneself keeps a record of the source and drops burn-after-reading fields.
        if (!isGroup && targetId == sessionManager.uid) {
            val payloadJson = jsonObject(effectivePayload)
            // An existing savedSource is kept, so re-forwarding a saved message keeps its first
            // origin rather than pointing at the self-conversation.
            if (!payloadJson.has("savedSource")) {
                val sourceSenderName = privateDisplayName(source.fromUid)
                val sourceConversation = databaseProvider().conversationDao().findById(source.convId)
                payloadJson.add(
                    "savedSource",
                    gson.toJsonTree(
                        mapOf(
                            "convId" to source.convId,
                            "msgId" to source.msgId,
                            "senderUid" to source.fromUid,
                            "senderName" to sourceSenderName,
                            "conversationTitle" to sourceConversation?.name.orEmpty(),
                        ),
                    ),
                )
            }
            // Both camelCase and snake_case spellings are removed so no burn timer survives in the
            // saved copy.
            listOf("burnSeconds", "burn_seconds", "burnStart", "burnStartedAt").forEach(payloadJson::remove)
            effectivePayload = payloadJson.toString()
        }
        // Each forward gets a fresh UUID msgId; group messages carry toUid 0 because they are
        // addressed by convId.
        val message = MessageEntity(
            msgId = UUID.randomUUID().toString(),
            convId = convId,
            fromUid = sessionManager.uid,
            toUid = if (isGroup) 0L else targetId,
            msgType = source.msgType,
            payload = effectivePayload,
            sendState = "sending",
            createdAt = System.currentTimeMillis(),
        )
        // The row is stored as "sending" before the socket send, so the message shows locally even
        // if sending fails.
        databaseProvider().messageDao().upsert(message)
        upsertConversationFromMessage(
            message,
            title,
            // 1 = private, 2 = group
            type = if (isGroup) 2 else 1,
            incrementUnread = false,
        )
        sendWsMessage(if (isGroup) "GROUP" else "PRIVATE", message, effectivePayload, null)
    }
    private suspend fun sendPrivateMessage(
        convId: Long,
        targetUid: Long,
        msgType: String,
        payload: Map<String, Any>,
        replyTo: Message?,
    ) {
        requireWritable()
        val clientMsgId = UUID.randomUUID().toString()
        val payloadJson = gson.toJson(payload)
        // Null when not replying; the same map is stored as JSON and sent.
        val replyJson = replyTo?.toReplyMap()
        val message = MessageEntity(
            msgId = clientMsgId,
            convId = convId,
            fromUid = sessionManager.uid,
            toUid = targetUid,
            msgType = msgType,
            payload = payloadJson,
            sendState = "sending",
            createdAt = System.currentTimeMillis(),
            replyToJson = replyJson?.let { gson.toJson(it) },
        )
        databaseProvider().messageDao().upsert(message)
        val targetName = privateDisplayName(targetUid, true)
        upsertConversationFromMessage(
            message,
            targetName = targetName,
            type = 1,
            incrementUnread = false,
        )
        sendWsMessage("PRIVATE", message, payloadJson, replyJson)
    }

}
