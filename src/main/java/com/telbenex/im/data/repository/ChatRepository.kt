package com.telbenex.im.data.repository

import androidx.room.withTransaction
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.telbenex.im.core.conversation.ConvIdUtil
import com.telbenex.im.core.network.longOrZero
import com.telbenex.im.core.network.stringOrNull
import com.telbenex.im.core.notification.NotificationChatTarget
import com.telbenex.im.core.session.SessionManager
import com.telbenex.im.core.ws.TelbenexWsClient
import com.telbenex.im.data.local.LocalDatabaseObserver
import com.telbenex.im.data.local.TelbenexDatabase
import com.telbenex.im.data.local.entity.MessageEntity
import com.telbenex.im.domain.model.Conversation
import com.telbenex.im.domain.model.Message
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

class ChatRepository(
    private val databaseProvider: () -> TelbenexDatabase,
    private val sessionManager: SessionManager,
    private val wsClient: TelbenexWsClient,
    private val requireWritable: () -> Unit = {}
) {
    private val gson = Gson()

    suspend fun notificationNames(data: JsonObject, isGroup: Boolean): NotificationNames {
        val currentUid = sessionManager.getUid()
        val database = databaseProvider()
        val convId = longOrZero(data, "convId", "conv_id")
        val fromUid = longOrZero(data, "fromUid", "from_uid")
        val friend = database.friendDao().findById(currentUid, fromUid)
        val existingConversation = database.conversationDao().findById(convId)
        val rawSenderName = stringOrNull(data, "fromName", "from_name")?.takeIf { it.isNotBlank() }
        val localSenderName = friend?.remark?.takeIf { it.isNotBlank() }
            ?: friend?.name?.takeIf { it.isNotBlank() }
        if (!isGroup) {
            val conversationTitle = existingConversation?.name
                ?.takeIf {
                    // The generic titles listed here are rejected so that the payload sender name,
                    // or "用户" plus the uid, is used instead.
                    it.isNotBlank() &&
                        it != "新消息" &&
                        !it.startsWith("【访客】用户") &&
                        it != "用户$fromUid"
                }
                ?: rawSenderName
                ?: "用户$fromUid"
            // A friend's remark or name wins over every conversation title, for both names.
            return NotificationNames(
                localSenderName ?: conversationTitle,
                localSenderName ?: conversationTitle
            )
        }

        val groupId = ConvIdUtil.groupIdFromConvId(convId)
        val group = database.groupDao().findGroup(groupId)
        val rawGroupName = stringOrNull(data, "groupName", "group_name", "groupTitle", "title", "name")
            ?.takeIf { it.isNotBlank() }
        // Group name fallback order is the stored group, the payload keys, a non-generic
        // conversation name, then "群聊 " plus the group id.
        val resolvedGroupName = group?.name?.takeIf { it.isNotBlank() }
            ?: rawGroupName
            ?: existingConversation?.name
                ?.takeIf { it.isNotBlank() && it != "群聊" && it != "群聊消息" }
            ?: "群聊 $groupId"
        // A friend's remark or name wins over the group nickname, so the member lookup is skipped.
        if (localSenderName != null) {
            return NotificationNames(resolvedGroupName, localSenderName)
        }

        val member = database.groupDao().findMember(groupId, fromUid)
        val memberSenderName = member?.nickname?.takeIf { it.isNotBlank() }
            ?: rawSenderName
            ?: "用户$fromUid"
        return NotificationNames(resolvedGroupName, memberSenderName)
    }
    suspend fun sendNotificationReply(
        target: NotificationChatTarget,
        text: String,
        accountId: Long
    ): String {
        // Blank text and text longer than 20000 characters are rejected before anything is stored.
        require(text.isNotBlank() && text.length <= 20_000)
        check(sessionManager.getUid() == accountId && sessionManager.loggedIn.value)
        val database = databaseProvider()
        val conversation = database.conversationDao().findById(target.convId)
            ?: error("会话不存在")
        // The reply target must match the stored conversation; a group target requires
        // conversation type 2 and a private one any other type.
        check(
            conversation.targetId == target.targetId &&
                (conversation.type == 2) == target.isGroup
        )
        val msgId = UUID.randomUUID().toString()
        val entity = MessageEntity(
            msgId = msgId,
            convId = target.convId,
            fromUid = accountId,
            toUid = if (target.isGroup) 0L else target.targetId,
            msgType = "text",
            payload = gson.toJson(payloadWithBurn(mapOf("content" to text), conversation.burnSeconds)),
            timestamp = System.currentTimeMillis(),
            status = "sending"
        )
        // The message row and the conversation's lastMessageTime are written together, so the list
        // never shows a time without its message.
        database.withTransaction {
            database.messageDao().insert(entity)
            database.conversationDao().insert(
                conversation.copy(lastMessageTime = entity.timestamp)
            )
        }
        // The session is checked again after the suspending transaction; if the account changed
        // meanwhile, this throws and the inserted row keeps the "sending" status.
        check(sessionManager.getUid() == accountId)
        val sent = wsClient.sendIfReady(
            if (target.isGroup) "GROUP" else "PRIVATE",
            mapOf(
                "msgId" to entity.msgId,
                "convId" to entity.convId,
                "fromUid" to accountId,
                "toUid" to entity.toUid,
                "msgType" to "text",
                "payload" to entity.payload,
                "timestamp" to entity.timestamp
            )
        )
        // When the socket is not ready, the stored row is marked failed and the caller gets an
        // error instead of a message id.
        if (!sent) {
            database.messageDao().updateStatus(entity.msgId, "failed")
            error("连接已断开")
        }
        return entity.msgId
    }
    suspend fun markConversationRead(convId: Long) {
        // Ids of zero or below are ignored.
        if (convId <= 0L) return
        val account = chatAccount(sessionManager, databaseProvider)
        val msgIds = account.db.withTransaction {
            markConversationReadIds(account, convId)
        }
        account.check(sessionManager)
        // A null result from the transaction means no READ frame is sent.
        if (msgIds != null) {
            // No READ frame is sent for the conversation whose id is the account uid times
            // 100000001 (uid 7 gives 700000007); that conversation is only marked read locally.
            if (convId != account.uid * 100_000_001L) {
                wsClient.send("READ", mapOf("convId" to convId, "msgIds" to msgIds))
            }
        }
    }
    fun observeConversations(): Flow<List<Conversation>> =
        LocalDatabaseObserver.observe {
            val database = databaseProvider()
            combine(
            database.conversationDao().observeAll().distinctUntilChanged(),
            database.messageDao().observeLatestSystemNotice(999999L).distinctUntilChanged()
        ) { entities, systemNotice ->
            entities
                .map { it.toDomain(systemNotice?.toDomain()) }
                .filterNot(Conversation::isHidden)
        }
        }
    fun observeMessages(convId: Long): Flow<List<Message>> =
        LocalDatabaseObserver.observe {
            databaseProvider().messageDao().observeByConversation(convId).map { entities ->
                entities.map { it.toDomain() }
            }
        }

    fun observeImageMessages(convId: Long): Flow<List<Message>> =
        LocalDatabaseObserver.observe {
            databaseProvider().messageDao().observeImages(convId).map { entities ->
                entities.map { it.toDomain() }
            }
        }

    fun observeMessageWindow(convId: Long, limit: Int): Flow<MessageWindow> =
        LocalDatabaseObserver.observe {
            val database = databaseProvider()
            // Mapped messages of the previous emission, reused for unchanged rows.
            var cache = emptyMap<MessageEntity, Message>()
            // One extra row tells whether older messages exist beyond the window.
            database.messageDao().observeWindow(convId, limit + 1).map { entities ->
                val visible = entities.take(limit)
                val previous = cache
                val messages = visible.map { previous[it] ?: it.toDomain() }
                // Only rows in the current window are kept, so rows that leave the window drop out
                // of the cache.
                cache = visible.zip(messages).toMap()
                MessageWindow(messages, entities.size > limit)
            }
        }

}
