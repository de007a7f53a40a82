package com.telbenex.im.data.repository

import androidx.room.withTransaction
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.telbenex.im.core.conversation.ConvIdUtil
import com.telbenex.im.core.di.AppContainer
import com.telbenex.im.core.network.longOrZero
import com.telbenex.im.core.network.stringOrNull
import com.telbenex.im.core.session.SessionManager
import com.telbenex.im.data.local.TelbenexDatabase
import com.telbenex.im.data.local.entity.MessageEntity
import java.util.UUID

class ChatRepository(
    private val databaseProvider: () -> TelbenexDatabase,
    private val sessionManager: SessionManager,
    private val gson: Gson,
) {
    suspend fun messageWindowSizeTo(convId: Long, identity: String): Int? {
        val dao = databaseProvider().messageDao()
        // The anchor must belong to convId; a message that is missing or sits in another
        // conversation gives null rather than a count.
        val anchor = dao.findByMsgId(identity)?.takeIf { it.convId == convId } ?: return null
        val size = dao.windowSizeTo(convId, anchor.timestamp, anchor.localSeq)
        return size
    }

    suspend fun clearUnread(convId: Long) {
        databaseProvider().conversationDao().clearUnread(convId)
    }

    suspend fun setConversationPinned(convId: Long, pinned: Boolean) {
        databaseProvider().conversationDao().updatePinned(convId, pinned)
    }

    suspend fun setConversationMuted(convId: Long, mute: Boolean) {
        // The conversation id derived from the own uid is never muted.
        if (convId == sessionManager.uid * 100_000_001L) return
        AppContainer.chatFeatures.folderAction("all", listOf(convId), mute)
    }

    suspend fun setConversationBurnSeconds(convId: Long, seconds: Int) {
        databaseProvider().conversationDao().updateBurnSeconds(
            convId,
            seconds.coerceIn(0, 604_800),
        )
    }

    suspend fun clearConversationMessages(convId: Long) {
        // Non-positive ids are ignored, so nothing is deleted for them.
        if (convId <= 0L) return
        val database = databaseProvider()
        // Messages are deleted and the conversation summary, confirmed seq and unread count are
        // reset in one transaction, so a failure leaves none of them changed.
        database.withTransaction {
            database.messageDao().deleteByConv(convId)
            database.conversationDao().updateLastMessage(
                convId = convId,
                content = null,
                type = null,
                timestamp = 0L,
                localSeq = 0L,
            )
            database.conversationDao().updateMaxConfirmedSeq(convId, 0L)
            database.conversationDao().clearUnread(convId)
        }
    }

    /**
     * The whole incoming message is handled inside one transaction.
     */
    suspend fun ingestIncomingMessage(data: JsonObject, isGroup: Boolean): Boolean =
        databaseProvider().withTransaction { handleIncomingMessage(data, isGroup) }

    suspend fun ingestReadEvent(data: JsonObject) =
        handleReadEvent(data)

    suspend fun ingestSystemEvent(data: JsonObject) =
        handleSystemEvent(data)

    suspend fun ingestSystemGlobal(data: JsonObject) {
        // An empty payload stores nothing.
        if (data.size() == 0) return
        val title = data.stringOrNull("title").orEmpty()
        val body = data.stringOrNull("content").orEmpty()
        val images = data.get("images")
        // With no "images" field an empty list is used, so the stored content always has an
        // "images" key.
        val imgs = if (images != null) gson.fromJson(images, Any::class.java) else emptyList<Any>()
        val contentJson = gson.toJson(mapOf("title" to title, "content" to body, "images" to imgs))
        // A missing or non-positive timestamp falls back to the current time.
        val ts = data.longOrZero("timestamp").takeIf { it > 0 } ?: System.currentTimeMillis()
        // Either key spelling is accepted; without one a random id is used, so each such delivery
        // becomes a new row.
        val msgId = data.stringOrNull("msgId", "msg_id") ?: UUID.randomUUID().toString()
        val entity = MessageEntity(
            msgId = msgId,
            convId = 999_999L,
            senderId = 0L,
            seq = 0L,
            type = "system_global",
            content = contentJson,
            timestamp = ts,
            status = "read",
        )
        val database = databaseProvider()
        // The message and its conversation row are written together.
        database.withTransaction {
            database.messageDao().upsert(entity)
            upsertConversationFromMessage(entity, "System", 0, true)
        }
    }

    suspend fun ingestGroupSystemEvent(data: JsonObject) {
        val groupId = data.longOrZero("groupId", "group_id")
        if (groupId <= 0L) return
        val event = data.stringOrNull("event").orEmpty()
        val extra = data.get("extra")?.takeIf { it.isJsonObject }?.asJsonObject
        // Events that build no text are dropped.
        val text = buildGroupSystemText(event, extra) ?: return
        val convId = ConvIdUtil.groupConvId(groupId)
        // The timestamp from extra wins, then the top-level one, then the current time.
        val ts = extra?.longOrZero("timestamp")?.takeIf { it > 0 }
            ?: data.longOrZero("timestamp").takeIf { it > 0 }
            ?: System.currentTimeMillis()
        val entity = MessageEntity(
            msgId = UUID.randomUUID().toString(),
            convId = convId,
            senderId = 0L,
            seq = 0L,
            type = "system",
            content = gson.toJson(mapOf("content" to text)),
            timestamp = ts,
            status = "read",
        )
        databaseProvider().messageDao().upsert(entity)
        upsertConversationFromMessage(
            message = entity,
            targetName = groupDisplayName(groupId),
            type = 2,
            incrementUnread = true,
        )
    }

    suspend fun addPrivateSystemMessage(friendId: Long, content: String) {
        val convId = ConvIdUtil.privateConvId(sessionManager.uid, friendId)
        ensureConversation(convId, friendId, 1, privateDisplayName(friendId), null)
        val entity = MessageEntity(
            msgId = UUID.randomUUID().toString(),
            convId = convId,
            senderId = 0L,
            seq = 0L,
            type = "system",
            content = gson.toJson(mapOf("content" to content)),
            timestamp = System.currentTimeMillis(),
            status = "read",
        )
        databaseProvider().messageDao().upsert(entity)
        upsertConversationFromMessage(entity, privateDisplayName(friendId), 1, incrementUnread = true)
    }

}
