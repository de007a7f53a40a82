/*
 * Keeps a local Room database of conversations and messages in step with a WebSocket chat
 * connection. Outgoing sends write a "sending" row, refresh the conversation summary through
 * upsertConversationFromMessage, and then push a frame through the socket client. Media sends
 * first store an "uploading" placeholder whose JSON payload is patched for progress, failure or
 * completion before the real frame goes out. Incoming pushes (messages, read receipts, system,
 * group and recall events) are parsed from Gson objects, merged with existing rows and folded into
 * the same conversation upsert. Database-backed flows feed the conversation list, message windows
 * and image galleries, and display names are resolved from the friend, group and member tables
 * with fixed fallbacks.
 */
package com.telbenex.im.data.repository

import androidx.room.withTransaction
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.telbenex.im.core.conversation.ConvIdUtil
import com.telbenex.im.core.di.AppContainer
import com.telbenex.im.core.message.replyMedia
import com.telbenex.im.core.message.toJson
import com.telbenex.im.core.network.longOrZero
import com.telbenex.im.core.network.stringOrNull
import com.telbenex.im.core.notification.NotificationChatTarget
import com.telbenex.im.core.session.SessionManager
import com.telbenex.im.core.ws.TelbenexWsClient
import com.telbenex.im.data.local.LocalDatabaseObserver
import com.telbenex.im.data.local.TelbenexDatabase
import com.telbenex.im.data.local.entity.ConversationEntity
import com.telbenex.im.data.local.entity.MessageEntity
import com.telbenex.im.data.local.entity.MessageMutationEntity
import com.telbenex.im.domain.model.Conversation
import com.telbenex.im.domain.model.ForwardTarget
import com.telbenex.im.domain.model.Message
import com.telbenex.im.domain.model.MessageKey
import com.telbenex.im.domain.model.canForward
import com.telbenex.im.domain.model.canRecall
import com.telbenex.im.domain.model.hasBurnContent
import com.telbenex.im.domain.model.localOnly
import java.util.Locale
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

/**
 * Chat messages + WebSocket pushes.
 */
@Suppress("ReturnCount", "LongMethod")
class ChatRepository(
    private val databaseProvider: () -> TelbenexDatabase,
    val sessionManager: SessionManager,
    private val wsClient: TelbenexWsClient,
    private val requireWritable: () -> Unit = {}
) {
    // One Gson instance serializes every payload, reply snapshot and notice body in this class;
    // the Map payloads built with mapOf or mutableMapOf keep their insertion order when written as
    // JSON objects.
    val gson = Gson()

    // Resolves the notification title and sender label from local tables first and the push data
    // second. For a private chat both fields get the same value. For a group, the title comes from
    // the group row, then the push, then the stored conversation name, and the sender comes from
    // the friend entry, then the member nickname, then the push.
    suspend fun notificationNames(data: JsonObject, isGroup: Boolean): NotificationNames {
        val currentUid = sessionManager.getUid()
        val database = databaseProvider()
        // Both camelCase and snake_case key names are passed, so either spelling in the push is
        // accepted.
        val convId = data.longOrZero("convId", "conv_id")
        val fromUid = data.longOrZero("fromUid", "from_uid")
        val friend = database.friendDao().findById(currentUid, fromUid)
        val existingConversation = database.conversationDao().findById(convId)
        val rawSenderName = data.stringOrNull("fromName", "from_name")?.takeIf { it.isNotBlank() }
        // A friend remark beats the friend name, and blank strings count as absent at every step
        // of these fallback chains.
        val localSenderName = friend?.remark?.takeIf { it.isNotBlank() }
            ?: friend?.name?.takeIf { it.isNotBlank() }
        // Private chat: a stored conversation name is used only when it is not blank and not one
        // of the placeholder forms checked below. Example: the stored name "用户42" with fromUid 42,
        // no friend row and fromName "Ann" gives "Ann" for both fields.
        if (!isGroup) {
            val conversationTitle = existingConversation?.name
                ?.takeIf {
                    it.isNotBlank() &&
                        it != "新消息" &&
                        !it.startsWith("【访客】用户") &&
                        it != "用户$fromUid"
                }
                ?: rawSenderName
                ?: "用户$fromUid"
            return NotificationNames(
                localSenderName ?: conversationTitle,
                localSenderName ?: conversationTitle
            )
        }

        // Group chat: the group id is derived from convId, and generic stored names such as "群聊"
        // are skipped. When nothing else is known, the title becomes "群聊 " followed by the group
        // id.
        val groupId = ConvIdUtil.groupIdFromConvId(convId)
        val group = database.groupDao().findGroup(groupId)
        val rawGroupName = data.stringOrNull("groupName", "group_name", "groupTitle", "title", "name")
            ?.takeIf { it.isNotBlank() }
        val resolvedGroupName = group?.name?.takeIf { it.isNotBlank() }
            ?: rawGroupName
            ?: existingConversation?.name
                ?.takeIf { it.isNotBlank() && it != "群聊" && it != "群聊消息" }
            ?: "群聊 $groupId"
        // A friend's local name wins over the group member nickname, so the member lookup is
        // skipped entirely in that case.
        if (localSenderName != null) {
            return NotificationNames(resolvedGroupName, localSenderName)
        }

        val member = database.groupDao().findMember(groupId, fromUid)
        val memberSenderName = member?.nickname?.takeIf { it.isNotBlank() }
            ?: rawSenderName
            ?: "用户$fromUid"
        return NotificationNames(resolvedGroupName, memberSenderName)
    }

    // Sends a text reply typed into a notification for a specific account. It validates the input,
    // the session and the target conversation, stores a "sending" row inside a transaction, and
    // then hands the frame to sendIfReady. It returns the new msgId. When the socket is not ready,
    // the row is marked "failed" and the call throws.
    suspend fun sendNotificationReply(
        target: NotificationChatTarget,
        text: String,
        accountId: Long
    ): String {
        // require throws IllegalArgumentException for blank text or for text longer than 20,000
        // characters; a 20,001-character reply is rejected before anything is stored.
        require(text.isNotBlank() && text.length <= 20_000)
        // The reply must belong to the account that is currently logged in. A notification for a
        // different account fails here with IllegalStateException.
        check(sessionManager.getUid() == accountId && sessionManager.loggedIn.value)
        val database = databaseProvider()
        val conversation = database.conversationDao().findById(target.convId)
            ?: error("会话不存在")
        // The stored conversation must match the notification target. Type 2 marks a group, so a
        // group target against a private row, or the reverse, fails the check.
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
        database.withTransaction {
            sendNotificationReplyTransaction(database, entity, conversation, accountId)
        }
        // The session is checked again after the suspending transaction, because the logged-in
        // account may have changed while the call was suspended.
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
        // Only the send result decides the outcome. The stored row is downgraded to "failed" so
        // the UI shows it, and then the error propagates to the caller.
        if (!sent) {
            database.messageDao().updateStatus(entity.msgId, "failed")
            error("连接已断开")
        }
        return entity.msgId
    }

    // Marks a conversation read locally and tells the server which messages were read. Ids of 0 or
    // below are ignored. The ids are collected inside one transaction, and the account is checked
    // again after it. A null result means no READ frame is sent.
    suspend fun markConversationRead(convId: Long) {
        if (convId <= 0L) return
        val account = chatAccount(sessionManager, databaseProvider)
        val msgIds = account.db.withTransaction {
            markConversationReadIds(account, convId)
        }
        account.check(sessionManager)
        if (msgIds != null) {
            // No READ frame goes out for the id computed as uid * 100_000_001; for uid 7 that is
            // 700000007. setConversationMuted skips the same value.
            if (convId != account.uid * 100_000_001L) {
                wsClient.send("READ", mapOf("convId" to convId, "msgIds" to msgIds))
            }
        }
    }

    // Combines the conversation rows with the latest notice stored under conversation 999999 and
    // filters out hidden entries. Each source passes through distinctUntilChanged, so an identical
    // re-emission from one table does not rebuild the list.
    fun observeConversations(): Flow<List<Conversation>> =
        LocalDatabaseObserver.observe {
            val database = databaseProvider()
            combine(
            database.conversationDao().observeAll().distinctUntilChanged(),
            database.messageDao().observeLatestSystemNotice(999999L).distinctUntilChanged()
        ) { entities, systemNotice ->
            buildConversations(entities, systemNotice)
                .filterNot(Conversation::isHidden)
        }
        }

    fun observeMessages(convId: Long): Flow<List<Message>> =
        LocalDatabaseObserver.observe {
            // The message DAO flow is wrapped in MessagesFlow together with this repository.
            MessagesFlow(databaseProvider().messageDao().observeByConversation(convId), this)
        }

    fun observeImageMessages(convId: Long): Flow<List<Message>> =
        LocalDatabaseObserver.observe {
            // Emits the image messages of one conversation from the DAO's image query through
            // ImageMessagesFlow.
            ImageMessagesFlow(databaseProvider().messageDao().observeImages(convId))
        }

    // Emits a window of the newest messages of a conversation. The row query asks for limit + 1
    // rows; for example, limit 50 reads up to 51 rows. The cache reference is created once per
    // subscription.
    fun observeMessageWindow(convId: Long, limit: Int): Flow<MessageWindow> =
        LocalDatabaseObserver.observe {
            val database = databaseProvider()
            // Mapped messages of the previous emission, reused for unchanged rows.
            val cache = Ref.ObjectRef<Map<MessageKey, Message>>().apply { element = emptyMap() }
            // One extra row tells whether older messages exist beyond the window.
            MessageWindowFlow(database.messageDao().observeWindow(convId, limit + 1), limit, this, cache, database, convId)
        }

    // Returns null when the message is unknown or belongs to another conversation. Otherwise it
    // returns the DAO's window size up to that anchor, computed from the anchor's timestamp with
    // localSeq as the second key.
    suspend fun messageWindowSizeTo(convId: Long, identity: String): Int? {
        val dao = databaseProvider().messageDao()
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
        // Muting is delegated to the shared folder action under the "all" key with a
        // single-element id list, rather than written through the conversation DAO.
        AppContainer.chatFeatures.folderAction("all", listOf(convId), mute)
    }

    // The value is clamped before storing; for example, 900000 becomes 604800 and -5 becomes 0,
    // which turns burning off.
    suspend fun setConversationBurnSeconds(convId: Long, seconds: Int) {
        databaseProvider().conversationDao().updateBurnSeconds(
            convId,
            seconds.coerceIn(0, 604_800),
        )
    }

    // Ids of 0 or below are ignored. The message deletion and the preview and unread reset run in
    // one transaction, so the list never shows a preview for messages that are already gone.
    suspend fun clearConversationMessages(convId: Long) {
        if (convId <= 0L) return
        val database = databaseProvider()
        database.withTransaction {
            database.messageDao().deleteByConversation(convId)
            // clearPreview empties the summary and its time; the table keeps no confirmed seq.
            database.conversationDao().clearPreview(convId)
            database.conversationDao().clearUnread(convId)
        }
    }

    // The whole incoming-message handler runs inside one transaction, so the duplicate lookup, the
    // mutation merge, the row write and the conversation update are applied together. The result
    // is true only for a message that was not stored before.
    suspend fun ingestIncomingMessage(data: JsonObject, isGroup: Boolean): Boolean =
        databaseProvider().withTransaction { handleIncomingMessage(data, isGroup) }

    suspend fun ingestReadEvent(data: JsonObject) =
        handleReadEvent(data)

    suspend fun ingestSystemEvent(data: JsonObject) =
        handleSystemEvent(data)

    // Stores a global system broadcast as a read message under conversation 999_999. An empty JSON
    // object is ignored. A push without a msgId gets a random UUID, while pushes that share a
    // msgId write to the same id.
    suspend fun ingestSystemGlobal(data: JsonObject) {
        if (data.size() == 0) return
        val title = data.stringOrNull("title").orEmpty()
        val body = data.stringOrNull("content").orEmpty()
        val images = data.get("images")
        // Gson reads the images element into plain Java values: an array becomes a List and an
        // object becomes a Map. A missing key becomes an empty list, so the stored body always has
        // an "images" field.
        val imgs = if (images != null) gson.fromJson(images, Any::class.java) else emptyList<Any>()
        val contentJson = gson.toJson(mapOf("title" to title, "content" to body, "images" to imgs))
        // A missing or non-positive timestamp falls back to the current time.
        val ts = data.longOrZero("timestamp").takeIf { it > 0 } ?: System.currentTimeMillis()
        val msgId = data.stringOrNull("msgId", "msg_id") ?: UUID.randomUUID().toString()
        val entity = MessageEntity(
            msgId = msgId,
            convId = 999_999L,
            fromUid = 0L,
            toUid = 0L,
            localSeq = 0L,
            msgType = "system_global",
            payload = contentJson,
            timestamp = ts,
            status = "read",
        )
        val database = databaseProvider()
        database.withTransaction {
            ingestSystemGlobal(database, entity)
        }
    }

    // Turns a group event push into a local system message in that group's conversation. A missing
    // group id or an event with no text (see buildGroupSystemText) stores nothing. The msgId is
    // random, so every push adds a new row and increases the unread count.
    suspend fun ingestGroupSystemEvent(data: JsonObject) {
        val groupId = data.longOrZero("groupId", "group_id")
        if (groupId <= 0L) return
        val event = data.stringOrNull("event").orEmpty()
        val extra = data.get("extra")?.takeIf { it.isJsonObject }?.asJsonObject
        val text = buildGroupSystemText(event, extra) ?: return
        val convId = ConvIdUtil.groupConvId(groupId)
        // The timestamp inside "extra" wins, then the top-level one, and then the current time;
        // non-positive values count as missing.
        val ts = extra?.longOrZero("timestamp")?.takeIf { it > 0 }
            ?: data.longOrZero("timestamp").takeIf { it > 0 }
            ?: System.currentTimeMillis()
        val entity = MessageEntity(
            msgId = UUID.randomUUID().toString(),
            convId = convId,
            fromUid = 0L,
            toUid = 0L,
            localSeq = 0L,
            msgType = "system",
            payload = gson.toJson(mapOf("content" to text)),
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

    // Adds a local system line to a private chat. The conversation row is ensured first, so the
    // upsert below finds an existing owner, target and name.
    suspend fun addPrivateSystemMessage(friendId: Long, content: String) {
        val convId = ConvIdUtil.privateConvId(sessionManager.uid, friendId)
        ensureConversation(convId, friendId, 1, privateDisplayName(friendId), null)
        val entity = MessageEntity(
            msgId = UUID.randomUUID().toString(),
            convId = convId,
            fromUid = 0L,
            toUid = 0L,
            localSeq = 0L,
            msgType = "system",
            payload = gson.toJson(mapOf("content" to content)),
            timestamp = System.currentTimeMillis(),
            status = "read",
        )
        databaseProvider().messageDao().upsert(entity)
        upsertConversationFromMessage(entity, privateDisplayName(friendId), 1, incrementUnread = true)
    }

    // Stores a call record in a private chat at most once per call id. The id "call:<callId>"
    // makes repeated calls for the same call idempotent. A blank callId gets a random id, so each
    // such call stores a new row.
    suspend fun addPrivateCallRecord(
        friendId: Long,
        callId: String,
        isVideo: Boolean,
        content: String,
        durationSeconds: Int,
        fromMe: Boolean,
    ) {
        if (friendId <= 0L) return
        val myUid = sessionManager.uid
        val cid = ConvIdUtil.privateConvId(myUid, friendId)
        val msgId = if (callId.isBlank()) UUID.randomUUID().toString() else "call:$callId"
        // 通话记录可能以任一方为发送者入库，已存在则跳过
        if (databaseProvider().messageDao().findExact("PRIVATE", cid, myUid, msgId) != null) return
        if (databaseProvider().messageDao().findExact("PRIVATE", cid, friendId, msgId) != null) return

        val title = privateDisplayName(friendId)
        ensureConversation(cid, friendId, 1, title, null)
        val payload = gson.toJson(mapOf(
            "content" to content,
            "duration" to durationSeconds.coerceAtLeast(0),
            "callId" to callId,
            "mediaType" to if (isVideo) "video" else "audio",
        ))
        val entity = MessageEntity(
            msgId = msgId,
            convId = cid,
            fromUid = if (fromMe) myUid else friendId,
            toUid = if (fromMe) friendId else myUid,
            msgType = if (isVideo) "video_call" else "voice_call",
            payload = payload,
            timestamp = System.currentTimeMillis(),
            status = "read",
        )
        databaseProvider().messageDao().upsert(entity)
        upsertConversationFromMessage(
            message = entity,
            targetName = title,
            type = 1,
            incrementUnread = !fromMe,
        )
    }

    // Blank ids are ignored. Only the status changes, and the payload stays as stored.
    suspend fun markMessageFailed(msgId: String) {
        if (msgId.isBlank()) return
        databaseProvider().messageDao().updateStatus(msgId, "failed")
    }

    // Returns false, without touching the database, when there is no session, the conversation id
    // is not positive, the msgId is blank, or the type is neither PRIVATE nor GROUP. Otherwise the
    // outcome comes from recordOutgoingFailure.
    suspend fun markOutgoingMessageFailed(
        type: String,
        convId: Long,
        msgId: String,
        reason: String,
    ): Boolean {
        val myUid = sessionManager.uid
        if (myUid <= 0L || convId <= 0L || msgId.isBlank()) return false
        if (type !in setOf("PRIVATE", "GROUP")) return false
        return databaseProvider().recordOutgoingFailure(myUid, type, convId, msgId, reason)
    }

    // 仅当恰好有一条待发送消息且属于当前可见会话时，才将其标记为发送失败
    suspend fun recordLegacySendFailure(reason: String, visibleConvId: Long): Boolean {
        val myUid = sessionManager.uid
        if (myUid <= 0L || visibleConvId <= 0L) return false
        val db = databaseProvider()
        // singleOrNull yields null when zero or two or more messages are pending, so an ambiguous
        // failure never marks any message.
        val tail = db.messageDao().pendingOutgoing(myUid).singleOrNull() ?: return false
        if (tail.convId != visibleConvId) return false
        // The pending row supplies its own conversation type, so the failure record uses the type
        // stored with the message.
        return db.recordOutgoingFailure(myUid, tail.conversationType, tail.convId, tail.msgId, reason)
    }

    // deleteConversation 的别名
    suspend fun removeConversation(convId: Long) = deleteConversation(convId)

    // Returns the private conversation id for the current user and the target. A null title
    // becomes an empty string, which ensureConversation treats as "keep the stored name".
    suspend fun ensurePrivateConversation(targetId: Long, title: String?, avatar: String?): Long {
        val cid = ConvIdUtil.privateConvId(sessionManager.uid, targetId)
        ensureConversation(cid, targetId, 1, title.orEmpty(), avatar)
        return cid
    }

    // Group counterpart of ensurePrivateConversation; the conversation type is 2.
    suspend fun ensureGroupConversation(groupId: Long, title: String?, avatar: String?): Long {
        val cid = ConvIdUtil.groupConvId(groupId)
        ensureConversation(cid, groupId, 2, title.orEmpty(), avatar)
        return cid
    }

    suspend fun sendText(convId: Long, toUid: Long, content: String, replyTo: Message? = null, burnSeconds: Int = 0) {
        // Text payloads carry only "content", plus the two burn keys when burnSeconds is positive.
        sendPrivateMessage(convId, toUid, "text", payloadWithBurn(mapOf("content" to content), burnSeconds), replyTo)
    }

    // Builds a group text payload with mentions written under several key spellings. Mentions are
    // deduplicated by uid first. Example: [(3,"A"), (3,"A"), (-1,"all")] gives ids [3, -1] and
    // atAll = true. With no mentions, none of the mention keys are written.
    suspend fun sendGroupText(convId: Long, content: String, replyTo: Message? = null, mentionUsers: List<MentionUser> = emptyList(), burnSeconds: Int = 0) {
        val uniqueMentions = mentionUsers.distinctBy { it.uid }
        val payload = mutableMapOf<String, Any?>("content" to content)
        payload.addBurn(burnSeconds)
        if (uniqueMentions.isNotEmpty()) {
            val mentionIds = uniqueMentions.map { it.uid }
            val mentionUsersPayload = uniqueMentions.map { mapOf("uid" to it.uid, "user_id" to it.uid, "name" to it.name, "nickname" to it.name) }
            // uid 为 -1 表示 @所有人
            val atAll = uniqueMentions.any { it.uid == -1L }
            payload["mentions"] = mentionIds
            payload["atList"] = mentionIds
            payload["atUids"] = mentionIds
            payload["at_uids"] = mentionIds
            payload["atUsers"] = mentionUsersPayload
            payload["at_users"] = mentionUsersPayload
            payload["atAll"] = atAll
            payload["at_all"] = atAll
        }
        sendGroupMessage(convId, "text", payload, replyTo)
    }

    suspend fun sendImage(convId: Long, toUid: Long, url: String, width: Int = 0, height: Int = 0, replyTo: Message? = null, burnSeconds: Int = 0) {
        // mediaPayload leaves out width and height unless both are positive, so an image sent with
        // the default 0×0 carries only the URL and the burn fields.
        sendPrivateMessage(convId, toUid, "image", mediaPayload(url, width, height, burnSeconds), replyTo)
    }

    suspend fun sendGroupImage(convId: Long, url: String, width: Int, height: Int, replyTo: Message?, burnSeconds: Int) {
        sendGroupMessage(convId, "image", mediaPayload(url, width, height, burnSeconds), replyTo)
    }

    // Marks a pending upload as failed, keeping whatever payload fields could be parsed.
    suspend fun failUploadingFile(msgId: String) {
        val dao = databaseProvider().messageDao()
        val entity = dao.findByMsgId(msgId) ?: return
        // When the stored payload is not a JSON object, the update starts from an empty object, so
        // only the two flags remain in it.
        val payload = runCatching { JsonParser.parseString(entity.payload).asJsonObject }.getOrNull() ?: JsonObject()
        payload.addProperty("uploading", false)
        payload.addProperty("uploadFailed", true)
        dao.upsert(entity.copy(payload = gson.toJson(payload), status = "failed"))
    }

    suspend fun sendFile(convId: Long, toUid: Long, url: String, name: String, size: Long, replyTo: Message? = null, burnSeconds: Int = 0) {
        // File payloads keep the URL in "content" next to the name and size. Unlike mediaPayload,
        // a size of 0 is still written.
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
        // requireWritable runs before any row is written, so when it throws nothing is stored.
        requireWritable()
        val msgId = UUID.randomUUID().toString()
        // The URL is empty until completeUploadingFile rebuilds the payload. Because
        // payloadWithBurn does no filtering, the progress value 0f is stored here.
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
            replyTo = replyMap?.let { gson.toJson(it) }
        )
        val dao = databaseProvider().messageDao()
        dao.upsert(entity)
        // Private targets use guestFallback, so an unknown peer gets a guest label instead of an
        // empty name.
        val title = if (isGroup) groupDisplayName(ConvIdUtil.groupIdFromConvId(convId)) else privateDisplayName(toUid, true)
        // Own placeholders never add to the unread count.
        upsertConversationFromMessage(entity, title, if (isGroup) 2 else 1, incrementUnread = false)
        return msgId
    }

    // Progress is clamped to 0..1; for example, 1.3 is stored as 1.0. The status is set back to
    // "uploading" on every update.
    suspend fun updateUploadingFileProgress(msgId: String, progress: Float) {
        val dao = databaseProvider().messageDao()
        val entity = dao.findByMsgId(msgId) ?: return
        val payload = runCatching { JsonParser.parseString(entity.payload).asJsonObject }.getOrNull() ?: JsonObject()
        payload.addProperty("uploading", true)
        payload.addProperty("progress", progress.coerceIn(0f, 1f))
        dao.upsert(entity.copy(payload = gson.toJson(payload), status = "uploading"))
    }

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
        // Through mediaPayload, a blank name and a zero size or duration are left out of the video
        // payload.
        sendPrivateMessage(
            convId = convId,
            targetUid = toUid,
            msgType = "video",
            payload = mediaPayload(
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

    // Creates a local video placeholder in the "uploading" state and returns its msgId. Because
    // mediaPayload drops non-positive numbers, the "progress" 0f is not stored: 0f.toLong() is 0.
    // "uploading" is a Boolean, so it is kept.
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
        val replyMap = replyTo?.let { toReplyMap(it) }
        val entity = MessageEntity(
            msgId = msgId,
            convId = convId,
            fromUid = sessionManager.uid,
            toUid = if (isGroup) 0 else toUid,
            msgType = "video",
            payload = gson.toJson(payloadMap),
            timestamp = System.currentTimeMillis(),
            status = "uploading",
            replyTo = replyMap?.let { gson.toJson(it) }
        )
        // The row is written before the conversation upsert, so the list preview points at a
        // message that already exists.
        val messageDao = databaseProvider().messageDao()
        messageDao.upsert(entity)
        val targetName = if (isGroup) groupDisplayName(ConvIdUtil.groupIdFromConvId(convId)) else privateDisplayName(toUid, guestFallback = true)
        upsertConversationFromMessage(entity, targetName, type = if (isGroup) 2 else 1, incrementUnread = false)
        return msgId
    }

    // Same update as updateUploadingFileProgress, applied to a video placeholder.
    suspend fun updateUploadingVideoProgress(msgId: String, progress: Float) {
        val messageDao = databaseProvider().messageDao()
        val entity = messageDao.findByMsgId(msgId) ?: return
        val payload = runCatching {
            JsonParser.parseString(entity.payload).asJsonObject
        }.getOrElse { JsonObject() }
        payload.addProperty("uploading", true)
        payload.addProperty("progress", progress.coerceIn(0f, 1f))
        messageDao.upsert(entity.copy(payload = gson.toJson(payload), status = "uploading"))
    }

    // Finishes a file upload and sends it. The payload is rebuilt from the arguments, so the
    // uploading and progress fields are dropped. The stored reply snapshot is parsed back into a
    // map, and the frame is then sent through sendWsMessage.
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
        messageDao.upsert(updated)
        // The stored reply JSON becomes a plain map. A malformed string gives null, and entries
        // whose value converts to null (JSON null) are dropped.
        val replyJson = updated.replyTo
            ?.let { raw -> runCatching { JsonParser.parseString(raw).asJsonObject }.getOrNull() }
            ?.entrySet()
            ?.mapNotNull { (key, value) -> asJsonCompatible(value)?.let { key to it } }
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

    // Same failure marking as failUploadingFile, applied to a video placeholder.
    suspend fun failUploadingVideo(msgId: String) {
        val dao = databaseProvider().messageDao()
        val msg = dao.findByMsgId(msgId) ?: return
        val p = runCatching { JsonParser.parseString(msg.payload).asJsonObject }.getOrNull() ?: com.google.gson.JsonObject()
        p.addProperty("uploading", false)
        p.addProperty("uploadFailed", true)
        dao.upsert(msg.copy(payload = gson.toJson(p), status = "failed"))
    }

    // Finishes a video upload: only the sender's own placeholder in the given conversation is
    // completed. The payload is rebuilt with the final URL, the row becomes "sending", and the
    // frame goes out with any stored reply snapshot.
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
        val msg = existing.copy(payload = gson.toJson(payloadMap), status = "sending")
        dao.upsert(msg)
        // Only a malformed reply JSON is tolerated; it is then sent without reply data.
        val replyTo = msg.replyTo?.let { raw ->
            runCatching { JsonParser.parseString(raw).asJsonObject }.getOrNull()
                ?.entrySet()
                ?.mapNotNull { (k, v) -> asJsonCompatible(v)?.let { k to it } }
                ?.toMap()
        }
        val name = if (!isGroup) privateDisplayName(toUid, guestFallback = true) else groupDisplayName(ConvIdUtil.groupIdFromConvId(convId))
        upsertConversationFromMessage(msg, name, if (isGroup) 2 else 1, incrementUnread = false)
        sendWsMessage(if (isGroup) "GROUP" else "PRIVATE", msg, msg.payload, replyTo)
    }

    // Creates an image placeholder and returns its msgId. A blank sourceUri and the 0f progress
    // are both filtered out by mediaPayload, while "uploading" = true stays.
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
        val msg = MessageEntity(
            msgId = msgId,
            convId = convId,
            fromUid = sessionManager.uid,
            toUid = if (isGroup) 0L else toUid,
            msgType = "image",
            payload = gson.toJson(payload),
            timestamp = System.currentTimeMillis(),
            status = "uploading",
            replyTo = replyJson?.let { gson.toJson(it) },
        )
        val dao = databaseProvider().messageDao()
        dao.upsert(msg)
        val name = if (!isGroup) privateDisplayName(toUid, guestFallback = true) else groupDisplayName(ConvIdUtil.groupIdFromConvId(convId))
        upsertConversationFromMessage(msg, name, if (isGroup) 2 else 1, incrementUnread = false)
        return msgId
    }

    // Also used for voice placeholders through updateUploadingVoiceProgress.
    suspend fun updateUploadingImageProgress(msgId: String, progress: Float) {
        val dao = databaseProvider().messageDao()
        val existing = dao.findByMsgId(msgId) ?: return
        val payloadObj = runCatching { JsonParser.parseString(existing.payload).asJsonObject }.getOrNull()
            ?: JsonObject()
        payloadObj.addProperty("uploading", true)
        payloadObj.addProperty("progress", progress.coerceIn(0f, 1f))
        dao.upsert(
            existing.copy(payload = gson.toJson(payloadObj), status = "uploading")
        )
    }

    // Records the local file behind a pending image. Width and height are overwritten only when
    // both are positive, so a call with the defaults keeps the dimensions already stored.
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

    // Only "video" and "file" are accepted here; any other type throws IllegalArgumentException
    // before any database access.
    suspend fun beginRetryAttachment(identity: String, msgType: String): Message? {
        require(msgType in setOf("video", "file"))
        return beginRetryMedia(identity, msgType)
    }

    // Applies the new local path, filename and MIME type inside one transaction. The Boolean
    // result of the record update is carried out of the transaction block through a local
    // variable.
    suspend fun updatePendingAttachment(
        identity: String,
        path: String,
        filename: String,
        mimeType: String
    ): Boolean {
        val database = databaseProvider()
        var updated = false
        database.withTransaction {
            updated = updatePendingAttachmentRecord(
                database,
                identity,
                this,
                path,
                filename,
                mimeType
            )
        }
        return updated
    }

    // Shared by the image, voice and attachment retries. The retry state change runs in one
    // transaction and returns the message it produced, or null.
    private suspend fun beginRetryMedia(msgId: String, msgType: String): Message? {
        requireWritable()
        val database = databaseProvider()
        return database.withTransaction {
            beginRetryMediaInTransaction(database, msgId, msgType)
        }
    }

    // Also used for voice placeholders through failUploadingVoice. A malformed payload is replaced
    // by an object holding only the two flags.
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

    // Finishes an image upload and sends it. Unlike the file and video variants, a missing row
    // does not stop the call: a new entity with the current uid is built, so the image is still
    // stored and sent. No sender or conversation check is made.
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
        val existing = found ?: MessageEntity(
            msgId = msgId,
            convId = convId,
            fromUid = sessionManager.getUid(),
            toUid = if (isGroup) 0L else toUid,
            msgType = "image",
            payload = gson.toJson(payload),
            timestamp = System.currentTimeMillis()
        )
        // copy keeps the placeholder's timestamp and reply snapshot; only the payload and status
        // change.
        val entity = existing.copy(payload = gson.toJson(payload), status = "sending")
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
        upsertConversationFromMessage(entity, convDisplayName, if (isGroup) 2 else 1, false)
        sendWsMessage(if (isGroup) "GROUP" else "PRIVATE", entity, entity.payload, replyTo)
    }

    suspend fun sendVoice(convId: Long, toUid: Long, url: String, duration: Int, size: Long, replyTo: Message? = null, burnSeconds: Int = 0) {
        // Voice payloads keep the URL in "content" with the duration and size, without filtering.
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
        // The URL is empty and both dimensions are 0, so mediaPayload stores no "width" or
        // "height". localPath is kept only when it is not blank. No progress field is written for
        // voice.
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
        val message = MessageEntity(
            msgId = UUID.randomUUID().toString(),
            convId = convId,
            fromUid = sessionManager.getUid(),
            toUid = if (isGroup) 0 else toUid,
            msgType = "voice",
            payload = gson.toJson(payload),
            timestamp = System.currentTimeMillis(),
            status = "uploading",
            replyTo = replyTo?.let { toReplyMap(it) }?.let(gson::toJson),
        )
        databaseProvider().messageDao().upsert(message)
        upsertConversationFromMessage(
            message,
            if (isGroup) groupDisplayName(ConvIdUtil.groupIdFromConvId(convId)) else privateDisplayName(toUid, true),
            if (isGroup) 2 else 1,
            false,
        )
        return message.msgId
    }

    // Voice progress and failure reuse the image functions, which touch only the payload flags and
    // the status.
    suspend fun updateUploadingVoiceProgress(msgId: String, progress: Float) = updateUploadingImageProgress(msgId, progress)

    suspend fun failUploadingVoice(msgId: String) = failUploadingImage(msgId)

    // Finishes a voice upload when only the URL is known. Duration, size and burn time are read
    // back from the placeholder. Example: {"duration":12,"size":4096,"burnSeconds":30} becomes
    // content = url, duration 12, size 4096, and both burn keys set to 30. The conversation name
    // uses the row's own convId and toUid.
    suspend fun completeUploadingVoice(msgId: String, isGroup: Boolean, url: String) {
        requireWritable()
        val dao = databaseProvider().messageDao()
        val existing = dao.findByMsgId(msgId) ?: return
        val payload = JsonParser.parseString(existing.payload).asJsonObject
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
        dao.upsert(updated)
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
        // Stickers always carry format "webp" and keep their dimensions even when they are 0.
        sendPrivateMessage(convId, toUid, "sticker", payloadWithBurn(mapOf("content" to url, "width" to width, "height" to height, "format" to "webp"), burnSeconds), replyTo)
    }

    suspend fun sendGroupSticker(convId: Long, url: String, width: Int, height: Int, replyTo: Message? = null, burnSeconds: Int = 0) {
        sendGroupMessage(convId, "sticker", payloadWithBurn(mapOf("content" to url, "width" to width, "height" to height, "format" to "webp"), burnSeconds), replyTo)
    }

    // Trims the keyword, and a blank keyword returns an empty list without a query. Legacy risk
    // notices are removed before mapping to domain objects.
    suspend fun searchTextMessages(convId: Long, keyword: String): List<Message> {
        val query = keyword.trim()
        if (query.isBlank()) return emptyList()
        val dao = databaseProvider().messageDao()
        return dao.searchTextMessages(convId, query)
            .filterNot(::isLegacyRiskNotice)
            .map(MessageEntity::toDomain)
    }

    /**
     * Scans candidates in batches of 256 and collects up to [limit] (clamped to 1..100) matches.
     * The returned cursor points past the last scanned row, or is null when nothing is left.
     */
    suspend fun searchMessagePage(convId: Long, types: List<String>, after: SearchCursor? = null, limit: Int = 50, matches: (Message) -> Boolean): SearchPage = withContext(Dispatchers.Default) {
        val dao = databaseProvider().messageDao()
        val matched = ArrayList<Message>()
        // token is the position of the last row fully handled, while candidateCursor is where the
        // next batch query starts. They differ only within a batch.
        var token = after
        var candidateCursor = after
        val pageLimit = limit.coerceIn(1, 100)
        while (true) {
            coroutineContext.ensureActive()
            // The Boolean tells the DAO that this is the first scan with no cursor, in which case
            // the 0L position values are placeholders.
            val rows = dao.searchCandidates(convId, types, candidateCursor == null, candidateCursor?.timestamp ?: 0L, candidateCursor?.localSeq ?: 0L, 256)
            if (rows.isEmpty()) return@withContext SearchPage(matched, null)
            for (row in rows) {
                if (!isLegacyRiskNotice(row) && matches(row.toDomain())) {
                    // When the page is already full, the call returns the cursor of the previous
                    // row, so the next page starts with this match. Example: limit 2 with rows r1
                    // (match), r2, r3 (match), r4 (match) returns r1 and r3 with r3's cursor, and
                    // the next call begins at r4.
                    if (matched.size == pageLimit) return@withContext SearchPage(matched, token)
                    matched.add(row.toDomain())
                }
                // Every scanned row moves the token, matched or not, so non-matching rows are not
                // rescanned on the next page.
                token = SearchCursor(row.timestamp, row.localSeq)
            }
            candidateCursor = token
            // A short batch means the table is exhausted, so the cursor is null. When the page
            // fills exactly on the last row of a full batch, a cursor is still returned, and the
            // next call then ends with an empty result.
            if (rows.size < 256) return@withContext SearchPage(matched, null)
        }
        @Suppress("UNREACHABLE_CODE")
        SearchPage(matched, null)
    }

    // Returns up to limit rows from the descending DAO query, with legacy risk notices removed.
    suspend fun listMessagesForSearch(convId: Long, limit: Int = 500): List<Message> {
        val dao = databaseProvider().messageDao()
        return dao.listByConversationDesc(convId, limit)
            .filterNot(::isLegacyRiskNotice)
            .map(MessageEntity::toDomain)
    }

    suspend fun deleteMessage(msgId: String) {
        // An unknown msgId does nothing. Otherwise the domain message is handed to the shared
        // mutation service for local deletion.
        findMessage(msgId)?.let { AppContainer.messageMutations.deleteLocal(listOf(it)) }
    }

    suspend fun findMessage(msgId: String): Message? =
        databaseProvider().messageDao().findByMsgId(msgId)?.let(MessageEntity::toDomain)

    // Asks the server to recall a message; the local row is not changed here. A message whose
    // toUid is 0 is treated as a group message. When canRecall fails for the current uid, require
    // throws before anything is sent.
    fun recallMessage(message: Message) {
        require(message.canRecall(sessionManager.uid)) { "\u53ea\u6709\u5df2\u53d1\u9001\u6210\u529f\u4e14\u57285\u5206\u949f\u5185\u7684\u6d88\u606f\u53ef\u4ee5\u64a4\u56de" }
        val type = if (message.toUid == 0L) "RECALL_GROUP" else "RECALL_PRIVATE"
        wsClient.send(type, mapOf("convId" to message.convId, "msgId" to message.msgId))
    }

    // Forwards every source to every target, target by target; 2 targets and 3 sources send 6
    // messages. All sources are checked before the first send, so one unsupported message stops
    // the whole batch.
    suspend fun forwardMessages(sources: List<Message>, targets: List<ForwardTarget>) {
        requireWritable()
        if (sources.isEmpty() || targets.isEmpty()) return
        require(sources.all(Message::canForward)) { "\u6240\u9009\u6d88\u606f\u5305\u542b\u4e0d\u652f\u6301\u8f6c\u53d1\u7684\u5185\u5bb9" }
        targets.forEach { target ->
            sources.forEach { source ->
                forwardMessage(source, target.targetId, target.isGroup, target.title, target.avatar)
            }
        }
    }

    // Forwards one message into a private or group conversation, creating the conversation if
    // needed. Local-only and burn messages are rejected, and so is a source whose mutation record
    // is marked deleted. The new message gets forward metadata and a new msgId, and no reply
    // snapshot is sent.
    suspend fun forwardMessage(
        source: Message,
        targetId: Long,
        isGroup: Boolean,
        title: String?,
        avatar: String?,
    ) {
        requireWritable()
        require(source.canForward()) { "此消息不支持转发" }
        val convId = if (isGroup) {
            ensureGroupConversation(targetId, title, avatar)
        } else {
            ensurePrivateConversation(targetId, title, avatar)
        }
        require(!source.localOnly() && !source.hasBurnContent()) { "此消息不支持转发" }
        // Mutations are keyed by the message key token, the same key handleRecallSystemEvent uses
        // when it marks recalled rows deleted.
        val mutation = databaseProvider().featureDao().mutation(source.key.token)
        check(mutation?.deleted != true) { "消息已删除" }
        var effectivePayload = withForwardMetadata(source.payload, source)
        // Forwarding to oneself keeps a record of the source and drops burn-after-reading fields.
        if (!isGroup && targetId == sessionManager.uid) {
            val payloadJson = jsonObject(effectivePayload)
            // savedSource is written only once, so forwarding an already saved message to oneself
            // again keeps the first source.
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
            // Both burn spellings and both burn start keys are removed, so the saved copy never
            // expires.
            listOf("burnSeconds", "burn_seconds", "burnStart", "burnStartedAt").forEach(payloadJson::remove)
            effectivePayload = payloadJson.toString()
        }
        val message = MessageEntity(
            msgId = UUID.randomUUID().toString(),
            convId = convId,
            fromUid = sessionManager.uid,
            toUid = if (isGroup) 0L else targetId,
            msgType = source.msgType,
            payload = effectivePayload,
            status = "sending",
            timestamp = System.currentTimeMillis(),
        )
        databaseProvider().messageDao().upsert(message)
        // Forwarded messages take the caller's title rather than a name looked up from the tables,
        // and a blank title lets resolvedConversationName keep or derive the name.
        upsertConversationFromMessage(
            message,
            title.orEmpty(),
            // 1 = private, 2 = group
            type = if (isGroup) 2 else 1,
            incrementUnread = false,
        )
        sendWsMessage(if (isGroup) "GROUP" else "PRIVATE", message, effectivePayload, null)
    }

    // Shared path for all private sends. It stores a "sending" row under a new client UUID,
    // updates the conversation with the guest-fallback name, and then sends the PRIVATE frame with
    // the same JSON payload and reply map.
    private suspend fun sendPrivateMessage(
        convId: Long,
        targetUid: Long,
        msgType: String,
        payload: Map<String, Any?>,
        replyTo: Message?,
    ) {
        requireWritable()
        val clientMsgId = UUID.randomUUID().toString()
        val payloadJson = gson.toJson(payload)
        val replyJson = replyTo?.let { toReplyMap(it) }
        val message = MessageEntity(
            msgId = clientMsgId,
            convId = convId,
            fromUid = sessionManager.uid,
            toUid = targetUid,
            msgType = msgType,
            payload = payloadJson,
            status = "sending",
            timestamp = System.currentTimeMillis(),
            replyTo = replyJson?.let { gson.toJson(it) },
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

    // Group counterpart of sendPrivateMessage: toUid is always 0, and the conversation name comes
    // from the group id derived from convId.
    private suspend fun sendGroupMessage(
        convId: Long,
        msgType: String,
        payloadMap: Map<String, Any?>,
        replyTo: Message?
    ) {
        requireWritable()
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
            replyTo = replyMap?.let { gson.toJson(it) }
        )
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

    // Builds the socket frame from the stored entity. The payload travels as a JSON string inside
    // the frame, and replyTo is added only when a reply map exists. The frame's msgId equals the
    // row's msgId, which later read and status events refer to.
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
        replyJson?.let { data["replyTo"] = it }
        wsClient.send(type, data)
    }

    // Copies the map before adding burn fields, so the caller's map is never modified.
    private fun payloadWithBurn(payload: Map<String, Any?>, burnSeconds: Int): Map<String, Any?> =
        payload.toMutableMap().also { it.addBurn(burnSeconds) }

    // Builds a media payload in a fixed order: the URL, then the dimensions only when both are
    // positive, then the filtered extras, then the burn fields. Example: width 0 and height 600
    // store neither dimension.
    private fun mediaPayload(
        url: String,
        width: Int,
        height: Int,
        burnSeconds: Int,
        vararg extras: Pair<String, Any?>
    ): Map<String, Any?> =
        mutableMapOf<String, Any?>("content" to url).apply {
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

    // Negative values are treated as 0, and 0 adds nothing. For 30, both "burnSeconds" and
    // "burn_seconds" are set to 30.
    private fun MutableMap<String, Any?>.addBurn(burnSeconds: Int) {
        val seconds = burnSeconds.coerceAtLeast(0)
        if (seconds > 0) {
            put("burnSeconds", seconds)
            put("burn_seconds", seconds)
        }
    }

    // Turns a parsed JsonElement back into plain Kotlin values, so Gson can serialize it again
    // inside the frame map. Arrays and objects are converted recursively. JSON null becomes null
    // and stays inside nested lists and maps.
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

    // Builds the reply snapshot stored with a message and sent in its frame. The ids, types and
    // localSeq are duplicated under camelCase and snake_case keys. The text preview and the media
    // descriptor are computed from the replied message's payload.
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

    // Names the author of a replied message: for the current user, the session nickname, then the
    // username. For a group, the member nickname comes next, then the friend name. The last
    // fallback is "用户" followed by the uid. Friend remarks are not used here.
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

    suspend fun deleteConversation(convId: Long) {
        deleteConversations(listOf(convId))
    }

    // Clears a conversation for all participants. The local sequence watermark is read before the
    // remote clear request, and it is 0 when no value is known. The local deletion then runs in
    // one transaction with that watermark.
    suspend fun deleteConversationForEveryone(conversation: Conversation, requestId: String) {
        val account = chatAccount(sessionManager, databaseProvider)
        val convId = conversation.convId
        val deletedWatermark = account.db.messageDao().latestLocalSequence(convId)
        account.check(sessionManager)
        AppContainer.messageMutations.clearEveryone(convId, if (conversation.isGroup) "GROUP" else "PRIVATE", requestId)
        // The messages up to the watermark and the conversation row or its preview change in one
        // transaction, so neither is left behind if the other fails.
        account.db.withTransaction {
            deleteConversationForEveryone(account, convId, deletedWatermark ?: 0L)
        }
    }

    // All listed conversations are deleted in a single transaction for the account resolved at
    // call time.
    suspend fun deleteConversations(convIds: List<Long>) {
        val account = chatAccount(sessionManager, databaseProvider)
        account.db.withTransaction {
            deleteConversations(account, convIds)
        }
    }

    // Messages and conversations are wiped together, so a conversation row never remains without
    // its messages, or the reverse.
    suspend fun clearLocalChatData() {
        val db = databaseProvider()
        db.withTransaction {
            db.messageDao().clearAll()
            db.conversationDao().clearAll()
        }
    }

    // Builds the text for a group event. A missing "extra" object is allowed only for
    // GROUP_DISBAND. Unknown events, and notice or name updates without a value, return null, so
    // no message is stored. Blank names fall back to fixed generic wording.
    private fun buildGroupSystemText(event: String, data: JsonObject?): String? {
        if (data == null && event != "GROUP_DISBAND") return null
        val operator = data?.stringOrNull("nickname").orEmpty().ifBlank { "有人" }
        return when (event) {
            "GROUP_CREATED" ->
                data?.stringOrNull("name")?.ifBlank { null }?.let { "创建群聊【$it】" } ?: "创建了群聊"
            "ADD_MEMBER" -> {
                "${data?.stringOrNull("inviterName").orEmpty().ifBlank { "有人" }} 邀请新成员加入群聊"
            }
            "MEMBER_QUIT" -> {
                "${data?.stringOrNull("nickname")?.ifBlank { null } ?: "有成员"} 退出了群聊"
            }
            "REMOVE_MEMBER" -> "有成员被移出群聊"
            "SET_ADMIN" -> "群管理员已更新"
            "REMOVE_ADMIN" -> "群管理员已更新"
            "TRANSFER_OWNER" -> "群主已转让"
            "GROUP_DISBAND" -> "群聊已解散"
            "NOTICE_UPDATE" -> {
                // The return here leaves buildGroupSystemText with null, not just the when branch.
                data?.stringOrNull("notice")?.ifBlank { null }?.let { "$operator 更改群公告【$it】" } ?: return null
            }
            "NAME_UPDATE" -> {
                data?.stringOrNull("name")?.ifBlank { null }?.let { "$operator 更改群名为【$it】" } ?: return null
            }
            else -> null
        }
    }

    private suspend fun handleIncomingMessage(data: JsonObject, isGroup: Boolean): Boolean {
        // A push without a msgId, or with a conversation id of 0 or below, is dropped and reported
        // as not new.
        val msgId = data.stringOrNull("msgId", "msg_id") ?: return false
        val convId = data.longOrZero("convId", "conv_id")
        if (convId <= 0L) return false
        val fromUid = data.longOrZero("fromUid", "from_uid")
        val toUid = data.longOrZero("toUid", "to_uid")
        var msgType = data.stringOrNull("msgType", "msg_type") ?: "text"
        // The payload may arrive as a JSON string or as an embedded object. An object is
        // serialized back to text so that it is stored as a string either way.
        var payload = data.get("payload")?.let {
            if (it.isJsonPrimitive && it.asJsonPrimitive.isString) it.asString else gson.toJson(it)
        }.orEmpty()
        // When a call object is found inside the payload, both the type and the payload are
        // replaced by the normalized call form. Otherwise both stay as received.
        payload = normalizeCallPayload(msgType, payload)?.let {
            msgType = it.msgType
            it.payload
        } ?: payload
        val timestamp = data.longOrZero("timestamp").takeIf { it > 0L } ?: System.currentTimeMillis()
        val senderType = if (isGroup) "GROUP" else "PRIVATE"

        // Duplicates are matched on conversation type, conversation, sender and msgId, so the same
        // msgId from a different sender counts as a different message.
        val existing = databaseProvider().messageDao().findExact(senderType, convId, fromUid, msgId)

        // The reply in the push wins, under either key spelling, and the stored reply is kept when
        // the push has none.
        val replyToPayload = data.get("replyTo")?.takeUnless { it.isJsonNull }?.let { gson.toJson(it) }
            ?: data.get("reply_to")?.takeUnless { it.isJsonNull }?.let { gson.toJson(it) }
            ?: existing?.replyTo
        val self = fromUid == sessionManager.uid
        // Messages deleted locally, and rows already stored as system messages under the same key,
        // are never overwritten.
        if (existing?.deleted == true || existing?.msgType == "system") return false
        val mergedLocalSeq = existing?.localSeq ?: 0L
        // An own image that is already stored keeps its original timestamp, so the echo from the
        // server does not move it in the list.
        val mergedTimestamp = if (self && msgType == "image" && existing != null) {
            existing.timestamp
        } else {
            timestamp
        }
        // "read" is never downgraded. Otherwise, own messages become "sent" and others become
        // "received".
        val mergedStatus = if (existing != null && existing.status == "read") {
            "read"
        } else if (self) {
            "sent"
        } else "received"
        val incoming = MessageEntity(
            localSeq = mergedLocalSeq, msgId = msgId,
            convId = convId, fromUid = fromUid, toUid = toUid,
            msgType = msgType, payload = payload, conversationType = senderType,
            editRevision = 0, editedAt = 0L,
            timestamp = mergedTimestamp, status = mergedStatus,
            deleted = false, replyTo = replyToPayload
        )
        val payloadJson = jsonObject(payload)
        // The edit revision and edit time take the larger of the top-level value and the payload
        // value.
        val candidate = incoming.copy(
            editRevision = maxOf(data.number("editRevision"), payloadJson.number("editRevision")).toInt(),
            editedAt = maxOf(data.number("editedAt"), payloadJson.number("editedAt"))
        )
        // The candidate is passed through MessageMutationMerge with local mutations. When the
        // merge yields a deleted row, nothing is stored and no conversation update happens.
        val safeEntity = MessageMutationMerge.apply(databaseProvider(), candidate)
        if (safeEntity.deleted) return false
        databaseProvider().messageDao().upsert(safeEntity)

        val targetId = if (isGroup) {
            ConvIdUtil.groupIdFromConvId(convId)
        } else {
            // For a private chat the other party is the recipient of an own message and the sender
            // of anyone else's.
            if (self) toUid else fromUid
        }
        val name = if (isGroup) {
            groupDisplayName(targetId)
        } else {
            privateDisplayName(targetId, true)
        }
        val convType = if (isGroup) 2 else 1
        // Only a first delivery from someone else increases the unread count; redeliveries and own
        // echoes do not.
        val incrementUnread = !self && existing == null
        upsertConversationFromMessage(safeEntity, name, convType, incrementUnread)
        return existing == null
    }

  // Rewrites any payload that contains a call object into a normalized call message. Example:
  // {"data":{"type":"CALL_END","mediaType":"video","duration":42,"callId":"c1"}} becomes
  // video_call with duration 42 and callId c1. A payload that is not JSON, or that has no call
  // object, returns null.
  private fun normalizeCallPayload(msgType: String, payload: String): NormalizedCallPayload? {
    val payloadElement = parseJsonElement(payload) ?: return null
    val callObj = findCallObject(payloadElement) ?: return null
    val mediaType = callObj.stringOrNull("mediaType", "callType", "media", "type").orEmpty()
    val callId = ""
    val isVideo = msgType.equals("video_call", ignoreCase = true) ||
      mediaType.equals("video", ignoreCase = true) ||
      mediaType.equals("video_call", ignoreCase = true)
    val content = if (isVideo) "视频通话" else "语音通话"
    // The duration is read from the first of three key names and clamped to 0 or above.
    val duration = callObj.longOrZero("duration", "seconds", "durationSeconds").coerceAtLeast(0L)
    val normalizedType = if (isVideo) "video_call" else "voice_call"
    val normalizedPayload = gson.toJson(
      mapOf(
        "content" to content,
        "duration" to duration,
        "mediaType" to if (isVideo) "video" else "audio",
        "callId" to (callObj.stringOrNull("callId") ?: callId)
      )
    )
    return NormalizedCallPayload(normalizedType, normalizedPayload)
  }

  // Blank text and text that fails to parse both return null, never an exception.
  private fun parseJsonElement(raw: String): JsonElement? {
    if (raw.isBlank()) {
      return null
    }
    return runCatching { JsonParser.parseString(raw) }.getOrNull()
  }

  // Searches nested objects and JSON-encoded strings for a call payload, up to four levels deep.
  private fun findCallObject(element: JsonElement?, depth: Int = 0): JsonObject? {
    // Depth 0 to 4 are examined, and anything deeper returns null.
    if (element == null || depth > 4) {
      return null
    }
    if (element.isJsonObject) {
      val obj = element.asJsonObject
      if (looksLikeCallPayload(obj)) {
        return obj
      }
      // Nested keys are tried in this order, and the first call object found wins.
      listOf("data", "payload", "extra", "content", "message", "body").forEach { key ->
        val nested = obj.get(key)
        if (nested != null) {
          val found = findCallObject(nested, depth + 1)
          if (found != null) {
            return found
          }
        }
      }
    }
    // A string that is wrapped in braces or brackets is parsed and searched again. A parsed array
    // is not searched, so it yields null.
    if (element.isJsonPrimitive && element.asJsonPrimitive.isString) {
      val rawText = element.asString.trim()
      if ((rawText.startsWith("{") && rawText.endsWith("}")) || (rawText.startsWith("[") && rawText.endsWith("]"))) {
        val parsed = parseJsonElement(rawText)
        return findCallObject(parsed, depth + 1)
      }
    }
    return null
  }

  // Matches on the type value after upper-casing: "call_invite" counts, and so does any value
  // containing VOICE_CALL or VIDEO_CALL. Without such a type, the object needs callId together
  // with channelId, fromUid or toUid; a callId alone is not enough.
  private fun looksLikeCallPayload(obj: JsonObject): Boolean {
    val typeValue = obj.stringOrNull("type", "msgType", "msg_type").orEmpty().uppercase(Locale.ROOT)
    if (typeValue.startsWith("CALL_")) {
      return true
    }
    if (typeValue.contains("VOICE_CALL") || typeValue.contains("VIDEO_CALL")) {
      return true
    }
    return obj.has("callId") && (obj.has("channelId") || obj.has("fromUid") || obj.has("toUid"))
  }

  // Creates a conversation row or refreshes its name and avatar. Stored type, owner, target,
  // summary, unread, mute, pin and burn values always win over the arguments. A blank name or a
  // null avatar keeps the stored value. A new row gets updatedAt = now and lastMsgAt = 0.
  private suspend fun ensureConversation(
    convId: Long,
    targetId: Long,
    type: Int,
    targetName: String,
    avatarUrl: String?
  ) {
    val dao = databaseProvider().conversationDao()
    val existing = dao.findById(convId)
    val resolvedType = existing?.type ?: type
    val safeOwnerUid = existing?.ownerUid ?: sessionManager.getUid()
    val safeTargetId = existing?.targetId ?: targetId
    val safeName = if (targetName.isBlank()) (existing?.name ?: "") else targetName
    val safeAvatar = avatarUrl ?: existing?.avatar
    dao.upsert(
      ConversationEntity(
        convId = convId,
        type = resolvedType,
        ownerUid = safeOwnerUid,
        targetId = safeTargetId,
        lastMsg = existing?.lastMsg ?: "",
        lastMsgType = existing?.lastMsgType ?: "text",
        lastMsgStatus = existing?.lastMsgStatus,
        lastFromUid = existing?.lastFromUid,
        lastMsgAt = existing?.lastMsgAt ?: 0L,
        updatedAt = existing?.updatedAt ?: System.currentTimeMillis(),
        unread = existing?.unread ?: 0,
        mute = existing?.mute ?: false,
        pinned = existing?.pinned ?: false,
        name = safeName,
        avatar = safeAvatar,
        burnSeconds = existing?.burnSeconds ?: 0
      )
    )
  }

  // Applies a read receipt for the current user's outgoing messages. A missing id or a missing
  // "msgIds" array drops the event. Blank ids are skipped, and each id is marked separately.
  private suspend fun handleReadEvent(data: JsonObject) {
    val convId = data.longOrZero("convId", "conv_id")
    if (convId <= 0L) {
      return
    }
    val msgIds = data.getAsJsonArray("msgIds") ?: return
    msgIds.forEach { item ->
      val msgId = item.asString
      if (msgId.isNotBlank()) {
        databaseProvider().messageDao().markOutgoingRead(convId, msgId, sessionManager.getUid())
      }
    }
  }

  // Matches only system messages from uid 0 whose id starts with "risk-" and whose content equals
  // the fixed notice text exactly. A payload that cannot be parsed is not treated as a notice.
  fun isLegacyRiskNotice(message: MessageEntity): Boolean {
    if (message.msgType != "system" || message.fromUid != 0L || !message.msgId.startsWith("risk-")) {
      return false
    }
    val content = runCatching {
      val obj = JsonParser.parseString(message.payload).asJsonObject
      obj.stringOrNull("content")
    }.getOrNull()
    return content == "账号已风控，无法发送消息"
  }

  // Handles generic system pushes. Account risk notices are discarded, recall events go to
  // handleRecallSystemEvent, and any other event needs a positive conversation id and non-blank
  // content. The conversation type is 2 when the push has a "groupId" key at all, and 1 otherwise.
  private suspend fun handleSystemEvent(data: JsonObject) {
    val event = data.stringOrNull("event").orEmpty()
    if (event == "ACCOUNT_RISK_NOTICE") {
      return
    }
    if (event == "MEMBER_RECALL") {
      handleRecallSystemEvent(data)
      return
    }
    val convId = data.longOrZero("convId", "conv_id")
    if (convId <= 0L) {
      return
    }
    val content = data.stringOrNull("content").orEmpty()
    if (content.isBlank()) {
      return
    }
    // A supplied msgId lets a repeated push overwrite the same row instead of adding another.
    val msgId = data.stringOrNull("msgId", "msg_id") ?: UUID.randomUUID().toString()
    val payload = gson.toJson(mapOf("content" to content))
    val entity = MessageEntity(
      msgId = msgId,
      convId = convId,
      fromUid = 0L,
      toUid = 0L,
      msgType = "system",
      payload = payload,
      timestamp = data.longOrZero("timestamp").takeIf { it > 0L } ?: System.currentTimeMillis(),
      status = "read"
    )
    val dao = databaseProvider().messageDao()
    dao.upsert(entity)
    upsertConversationFromMessage(entity, "系统消息", if (data.has("groupId")) 2 else 1, incrementUnread = true)
  }

    // Removes the recalled message rows and stores a system notice in their place.
    private suspend fun handleRecallSystemEvent(data: JsonObject) {
        val convId = data.longOrZero("convId", "conv_id")
        val targetMsgId = data.stringOrNull("msgId", "msg_id") ?: return
        if (convId <= 0) return
        // With an actor uid of 0, matching rows from any sender are removed. Otherwise only rows
        // sent by that actor are removed.
        val actorUid = data.longOrZero("actorUid", "fromUid")
        // A server-supplied content wins. Otherwise the actor name is joined to the fixed recall
        // suffix and trimmed, so a missing name still gives readable text.
        val content = data.stringOrNull("content")
            ?: (data.stringOrNull("actorName").orEmpty() + " 撤回了一条消息").trim()
        val createdAt = data.longOrZero("timestamp").takeIf { it > 0 } ?: System.currentTimeMillis()
        // The id "recall:<msgId>" means repeated recall events for the same message overwrite one
        // notice instead of adding several.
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
            // The mutation record is marked deleted before its message row is deleted; a fresh
            // record is created when none exists.
            val mutation = databaseProvider().featureDao().mutation(burned.key.token)
                ?: MessageMutationEntity(burned.key.token)
            // The deleted mark in the mutation record is what forwardMessage checks before
            // forwarding.
            databaseProvider().featureDao().putMutation(mutation.copy(deleted = true))
            messageDao.deleteExact(
                burned.conversationType,
                convId,
                burned.fromUid,
                targetMsgId,
            )
        }
        messageDao.upsert(placeholder)
        upsertConversationFromMessage(
            message = placeholder,
            targetName = "系统消息",
            type = if (data.has("groupId")) 2 else 1,
            incrementUnread = true,
        )
    }

    // Refreshes a conversation's summary from a message. When the stored last message is newer,
    // only the unread count changes. Otherwise the row is rebuilt with this message as the preview
    // while keeping mute, pin, avatar and burn. Example: stored lastMsgAt 2000 and a message at
    // 1500 of type 1 only change unread; equal timestamps replace the preview.
    suspend fun upsertConversationFromMessage(
        message: MessageEntity,
        targetName: String,
        type: Int,
        incrementUnread: Boolean,
    ) {
        val dao = databaseProvider().conversationDao()
        val existing = dao.findById(message.convId)
        // The unread count increases by exactly one per call when requested, and a new
        // conversation starts from 0.
        val unread = if (incrementUnread) (existing?.unread ?: 0) + 1 else existing?.unread ?: 0
        // For type 3, an older message still becomes the preview when the stored preview is blank.
        if (existing != null && existing.lastMsgAt > message.timestamp && (type != 3 || existing.lastMsg.isNotBlank())) {
            dao.upsert(
                existing.copy(
                    unread = unread,
                )
            )
            return
        }
        // Groups use the group id from convId; for private chats it is the other party, e.g. uid 5
        // sending to 9 while logged in as 5 gives 9.
        val targetId = existing?.targetId ?: if (type == 2) ConvIdUtil.groupIdFromConvId(message.convId) else if (message.fromUid == sessionManager.uid) message.toUid else message.fromUid
        dao.upsert(
            ConversationEntity(
                convId = message.convId,
                type = existing?.type ?: type,
                ownerUid = existing?.ownerUid ?: sessionManager.uid,
                targetId = targetId,
                lastMsg = message.payload,
                lastMsgType = message.msgType,
                lastMsgStatus = message.status,
                lastFromUid = message.fromUid,
                updatedAt = message.timestamp,
                lastMsgAt = message.timestamp,
                unread = unread,
                mute = existing?.mute ?: false,
                pinned = existing?.pinned ?: false,
                name = resolvedConversationName(
                    oldName = existing?.name,
                    targetName = targetName,
                    convType = type,
                    message = message,
                ),
                avatar = existing?.avatar,
                burnSeconds = existing?.burnSeconds ?: 0,
            )
        )
    }

    // Returns the first of "content", "url" or "name" from a JSON object payload. A payload that
    // is JSON but not an object, or that does not parse, is returned unchanged.
    private fun extractPayloadContent(payload: String): String = runCatching {
        val json = JsonParser.parseString(payload)
        if (json.isJsonObject) {
            json.asJsonObject.stringOrNull("content", "url", "name").orEmpty()
        } else {
            payload
        }
    }.getOrElse { payload }

    // Chooses the reply preview text by message type. Example: an image whose content is
    // "/uploads/a.jpg" looks like a path, so the fixed image label is used. A video needs
    // non-blank content that is not a path. Stickers and voice always use their fixed labels.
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

    // The check is case-insensitive. "/upload" anywhere counts as a path, so "/files/upload/x"
    // matches as well.
    private fun looksLikeMediaPath(path: String): Boolean {
        val lower = path.lowercase()
        return lower.startsWith("http://") || lower.startsWith("https://") || lower.startsWith("/api/") || lower.startsWith("/uploads/") || lower.contains("/upload")
    }

    // The current user's own id always gets the fixed saved-items label. Otherwise a friend remark
    // wins, then the friend name. With guestFallback and a positive id, the guest label with the
    // uid is used. Everything else returns an empty string.
    private suspend fun privateDisplayName(targetId: Long, guestFallback: Boolean = false): String {
        if (targetId == sessionManager.uid) return "我的收藏"
        val friend = databaseProvider().friendDao().findById(sessionManager.uid, targetId)
        return when {
            !friend?.remark.isNullOrBlank() -> friend!!.remark!!
            !friend?.name.isNullOrBlank() -> friend!!.name!!
            guestFallback && targetId > 0 -> "【访客】用户$targetId"
            else -> ""
        }
    }

    // Group display-name lookup, conversation name resolution, forward metadata merging, and small
    // value types for mentions, paged message windows, call payloads, notification labels and search paging.
    private suspend fun groupDisplayName(groupId: Long): String {
        // Returns an empty string for an unknown or unnamed group, so resolvedConversationName
        // keeps or derives the stored name.
        val dao = databaseProvider().groupDao()
        val group = dao.findGroup(groupId)
        return group?.name?.takeIf { it.isNotBlank() } ?: ""
    }

    // A blank or placeholder-looking name is replaced by the target name when one is known.
    private fun resolvedConversationName(
        oldName: String?,
        targetName: String,
        convType: Int,
        message: MessageEntity
    ): String {
        // A blank name, or one that looks like a placeholder, is replaced by a known target name.
        // Example: "用户9" with target "Bob" gives "Bob". "Team" with a blank target stays "Team". A
        // blank name and a blank target for a private chat from 5 to 9, logged in as 5, give the
        // guest label for uid 9. A blank group gives "群聊".
        val current = oldName.orEmpty()
        val fallbackName = current.isBlank() ||
            if (convType == 2) current.startsWith("群聊 ") else current.startsWith("用户")
        if (targetName.isNotBlank() && fallbackName) return targetName
        if (current.isNotBlank()) return current

        val targetId = if (convType == 2) {
            ConvIdUtil.groupIdFromConvId(message.convId)
        } else if (message.fromUid == sessionManager.uid) {
            message.toUid
        } else {
            message.fromUid
        }
        return if (convType == 2) "群聊" else "【访客】用户$targetId"
    }

    // Leaves the payload unchanged when it is not a JSON object or cannot be parsed.
    private fun withForwardMetadata(payload: String, original: Message): String {
        return runCatching {
            val element = JsonParser.parseString(payload)
            // This return leaves withForwardMetadata directly with the untouched payload, for
            // instance for a JSON string or array.
            if (!element.isJsonObject) return payload
            val forward = JsonObject().apply {
                addProperty("fromUid", original.fromUid)
                addProperty("fromMsgId", original.msgId)
                addProperty("fromConvId", original.convId)
                addProperty("at", System.currentTimeMillis())
            }
            // add replaces any existing "forward" object, so a message that is forwarded again
            // records only the latest source and time.
            gson.toJson(element.asJsonObject.apply { add("forward", forward) })
        }.getOrDefault(payload)
    }

    // A page of search matches; a null next means the scan reached the end.
    data class SearchPage(
        val messages: List<Message>,
        val next: SearchCursor?
    )

    // A position in the candidate order: the timestamp, with localSeq separating rows that share a
    // timestamp.
    data class SearchCursor(
        val timestamp: Long,
        val localSeq: Long
    )

    // The messages currently visible, whether older rows exist, and the limit the window was built
    // with.
    data class MessageWindow(
        val messages: List<Message>,
        val hasMore: Boolean,
        val limit: Int
    )

    private data class NormalizedCallPayload(
        val msgType: String,
        val payload: String
    )

    // A notification title together with the sender label. For a private chat both hold the same
    // value.
    data class NotificationNames(
        val chatTitle: String,
        val senderName: String
    )

    // A mention target; the uid -1 is read by sendGroupText as a mention of everyone.
    data class MentionUser(
        val uid: Long,
        val name: String
    )
}

/**
 * The same value that ingestSystemGlobal and observeConversations use as literal conversation ids
 * for global system notices.
 */
private const val SYSTEM_NOTICE_CONVERSATION_ID = 999_999L
