/*
 * Keeps chat folders, pinned messages, saved items and read marks in step between ChatFeatureApi
 * and the local Room database. Most operations take an account snapshot from account(), call the
 * server, call a.check(session) again, and only then write locally. Pin snapshots and folder
 * refreshes are written under snapshotMutex, and concurrent pin fetches for the same key share one
 * request through pinReads. Observers read JSON snapshots that featureDao stores under the keys
 * "folders" and "pins:<type>:<conv>". Read marking goes to LocalReadOutbox.
 */
package com.telbenex.im.data.repository

import androidx.room.withTransaction
import com.google.gson.JsonObject
import com.telbenex.im.core.conversation.ConvIdUtil
import com.telbenex.im.core.log.AppFileLogger
import com.telbenex.im.core.network.ChatFeatureApi
import com.telbenex.im.core.network.ChatFeatureException
import com.telbenex.im.core.network.asObjectList
import com.telbenex.im.core.network.intOrZero
import com.telbenex.im.core.network.longOrZero
import com.telbenex.im.core.network.required
import com.telbenex.im.core.network.stringOrNull
import com.telbenex.im.core.session.SessionManager
import com.telbenex.im.data.local.LocalDatabaseObserver
import com.telbenex.im.data.local.TelbenexDatabase
import com.telbenex.im.data.local.entity.ChatFeatureState
import com.telbenex.im.data.local.entity.ConversationEntity
import com.telbenex.im.data.local.entity.FriendEntity
import com.telbenex.im.data.local.entity.GroupEntity
import com.telbenex.im.data.local.entity.MessageEntity
import com.telbenex.im.domain.model.ChatFolder
import com.telbenex.im.domain.model.Conversation
import com.telbenex.im.domain.model.Message
import com.telbenex.im.domain.model.PinCollection
import com.telbenex.im.domain.model.SavedOrigin
import com.telbenex.im.domain.model.SavedPage
import com.telbenex.im.domain.model.SavedSource
import com.telbenex.im.domain.model.canPin
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import retrofit2.HttpException

/**
 * database is a function that is called at each use, so every call goes through the current
 * factory instead of a captured instance.
 */
class ChatFeaturesRepository(
    internal val api: ChatFeatureApi,
    internal val database: () -> TelbenexDatabase,
    internal val session: SessionManager,
    private val chat: ChatRepository
) {
    /**
     * Receives the read-marking calls that markKnownConversationsRead and flushPendingReads
     * forward to it.
     */
    private val readOutbox = LocalReadOutbox(api, database, session)
    /**
     * Not reentrant: refreshFolders takes it, so it must never be called from inside another
     * withLock block here. saveFolder, deleteFolder, orderFolders and folderEvent call it without
     * holding the lock.
     */
    private val snapshotMutex = Mutex()
    /**
     * The key includes the auth value, so a fetch made under one session is never handed to a
     * request made under another.
     */
    private val pinReads = SharedReadCache<Triple<String, Long, String>, JsonObject>(
        CoroutineScope(SupervisorJob() + Dispatchers.IO), 0L
    )
    internal fun account() = chatAccount(session, database)
    fun folders(): Flow<List<ChatFolder>> = LocalDatabaseObserver.observe {
        FoldersMapFlow(database().featureDao().observe("folders"))
    }
    @OptIn(ExperimentalCoroutinesApi::class)
    fun pins(conv: Long, type: String): Flow<PinCollection> = LocalDatabaseObserver.observe {
        // distinctUntilChanged skips rewrites of an identical JSON string, and transformLatest
        // cancels the mapping of an older snapshot once a newer one arrives.
        database().featureDao().observe("pins:$type:$conv").distinctUntilChanged().transformLatest {
            PinsFlatMapBody(this, this@ChatFeaturesRepository, conv, type).pinsFlatMap(it)
        }
    }
    suspend fun refreshPins(conv: Long, type: String, force: Boolean = false) {
        // force clears the whole cache, not only this conversation's entry.
        val a = account(); if (force) pinReads.invalidate()
        // Callers that ask for the same (auth, conv, type) at the same time wait on one fetch. The
        // fetch runs outside snapshotMutex.
        val data = pinReads.get(Triple(a.auth, conv, type)) { RefreshPinsStateBlock(a, this, conv, type)() }
        // The check runs both before and after taking the lock, because the wait for the lock can
        // outlast a session change.
        a.check(session)
        snapshotMutex.withLock {
            a.check(session)
            storePins(a, conv, type, data)
        }
    }
    /**
     * Unlike refreshPins, the lock is held across the network call, so pin changes are serialized
     * with each other and with snapshot stores.
     */
    suspend fun pin(message: Message) = snapshotMutex.withLock {
        val a = account()
        val data = try {
            api.pin(a.auth, mapOf("convId" to message.convId, "type" to message.conversationType, "msgId" to message.msgId, "fromUid" to message.fromUid)).required()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // The logged code is the feature error code, or else the HTTP status, or else null for
            // any other exception.
            val code = when (error) {
                is ChatFeatureException -> error.code
                is HttpException -> error.code()
                else -> null
            }
            // Control characters become underscores and the result is cut to 256 characters, so
            // "a\nb" is logged as "a_b".
            val safeMessageId = message.msgId.replace(Regex("[\\p{Cntrl}]"), "_").take(256)
            AppFileLogger.w("MessagePin", "phase=remote type=${message.conversationType} conv=${message.convId} sender=${message.fromUid} msg=$safeMessageId code=$code error=${error.javaClass.simpleName}")
            throw error
        }
        a.check(session)
        try {
            storePins(a, message.convId, message.conversationType, data)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            AppFileLogger.w(
                "MessagePin",
                "phase=local-sync type=${message.conversationType} conv=${message.convId} error=${error.javaClass.simpleName}"
            )
            // The server has already applied the pin at this point, so the wrapper lets callers
            // tell a local sync failure apart from a rejected pin.
            throw PinStateSyncException(error)
        }
    }
    suspend fun unpin(conv: Long, type: String, pinId: Long) = snapshotMutex.withLock {
        val a = account()
        val data = api.unpin(a.auth, mapOf("convId" to conv, "type" to type, "pinId" to pinId)).required()
        a.check(session)
        storePins(a, conv, type, data)
    }

    suspend fun removePins(conv: Long, type: String, pinIds: List<Long>) = snapshotMutex.withLock {
        val a = account()
        // Each server reply is stored before the next unpin. If the third of five ids fails, the
        // first two removals stay stored and the error propagates.
        pinIds.distinct().forEach { pinId ->
            a.check(session)
            val data = api.unpin(
                a.auth,
                mapOf("convId" to conv, "type" to type, "pinId" to pinId)
            ).required()
            a.check(session)
            storePins(a, conv, type, data)
        }
    }

    // 只保存不旧于本地快照修订号的置顶数据。
    private suspend fun storePins(a: ChatAccount, conv: Long, type: String, data: JsonObject) {
        // When no snapshot is stored yet, the comparison runs against an empty object.
        val key = "pins:$type:$conv"; val current = jsonObject(a.db.featureDao().get(key).orEmpty())
        // An equal revision overwrites the stored snapshot. With a stored revision of 7, an
        // incoming 7 is written and an incoming 6 is dropped without error.
        if (data.number("revision") >= current.number("revision")) a.db.featureDao().put(ChatFeatureState(key, data.toString()))
    }

    /**
     * Returns the conversation for the origin together with the token of the original message's
     * key. The token is null when that message is not stored locally or is marked deleted.
     */
    suspend fun resolveSavedSource(origin: SavedOrigin): Pair<Conversation, String?> {
        // Throws IllegalArgumentException for non-positive ids or a blank message id.
        require(origin.convId > 0 && origin.senderUid > 0 && origin.msgId.isNotBlank())
        val a = account()
        var conversation = a.db.conversationDao().findById(origin.convId)
        if (conversation == null) {
            // A friend matches when the private conversation id built from the current uid and the
            // friend id equals the origin's conversation id.
            var friend = a.db.friendDao().listAll().firstOrNull {
                !it.deleted && it.ownerId == a.uid && ConvIdUtil.privateConvId(a.uid, it.friendId) == origin.convId
            }
            var group = a.db.groupDao().listAllGroups().firstOrNull { !it.deleted && it.groupId == origin.convId }

            // 本地没有匹配的好友或群时，回退到服务端目录，并按 conv_id 重新校验。
            if (friend == null && group == null) {
                // Each directory load is wrapped in a Result by resolveSavedSourceDirectory, so
                // inside supervisorScope a failing friend load does not cancel the group load.
                val lookedUp = supervisorScope {
                    val friendsDeferred = async {
                        resolveSavedSourceDirectory { api.sourceFriends(a.auth).required().asObjectList() }
                    }
                    val groupsDeferred = async {
                        resolveSavedSourceDirectory { api.sourceGroups(a.auth).required().asObjectList() }
                    }
                    friendsDeferred.await() to groupsDeferred.await()
                }
                a.check(session)
                friend = lookedUp.first.getOrNull()
                    ?.firstOrNull { json ->
                        val friendId = json.longOrZero("friendId", "friend_id", "userId", "user_id")
                        friendId > 0 && ConvIdUtil.privateConvId(a.uid, friendId) == origin.convId
                    }
                    ?.let { json ->
                        FriendEntity(
                            a.uid,
                            json.longOrZero("friendId", "friend_id", "userId", "user_id"),
                            json.stringOrNull("name", "nickname", "username") ?: "",
                            json.stringOrNull("remark"),
                            json.stringOrNull("avatar")
                        )
                    }
                group = lookedUp.second.getOrNull()
                    ?.firstOrNull { it.longOrZero("groupId", "group_id", "id") == origin.convId }
                    ?.let {
                        GroupEntity(
                            origin.convId,
                            it.stringOrNull("name", "groupName", "group_name") ?: "",
                            it.stringOrNull("avatar"),
                            it.longOrZero("ownerId", "owner_id"),
                            memberCount = it.intOrZero("memberCount", "member_count")
                        )
                    }
                // This throws only when nothing matched and at least one load failed. If both
                // loads succeed without a match, execution continues and the "not in list" error
                // below is thrown.
                if (friend == null && group == null &&
                    (lookedUp.first.isFailure || lookedUp.second.isFailure)) {
                    throw IllegalStateException("原聊天资料加载失败，请检查网络后重试；收藏内容仍可查看")
                }
            }
            a.check(session)
            // A friend is preferred over a group and gives type 1 with a non-blank remark as its
            // name. A group gives type 2.
            val entity = friend?.let {
                ConversationEntity(
                    origin.convId,
                    1,
                    a.uid,
                    it.friendId,
                    name = it.remark?.takeIf(String::isNotBlank) ?: it.name,
                    avatar = it.avatar
                )
            } ?: group?.let {
                ConversationEntity(
                    origin.convId,
                    2,
                    a.uid,
                    it.groupId,
                    name = it.name,
                    avatar = it.avatar
                )
            }
            // The conversation is read again inside the transaction, so an existing row is kept
            // rather than replaced by the built entity.
            if (entity != null) a.db.withTransaction {
                friend?.let { a.db.friendDao().upsertAll(listOf(it)) }
                group?.let { a.db.groupDao().upsertAll(listOf(it)) }
                a.check(session)
                conversation = a.db.conversationDao().findById(origin.convId)
                    ?: entity.also { a.db.conversationDao().upsertAll(listOf(it)) }
            }
        }
        a.check(session)
        val resolved = conversation?.toDomain()
            ?: throw IllegalStateException("原聊天不在当前好友或群列表中，收藏内容仍可查看")
        // Only types 1 and 2 can be opened. Any other stored type fails here.
        if (resolved.type !in setOf(1, 2)) {
            throw IllegalStateException("此来源不支持打开聊天")
        }
        // The message is looked up under "GROUP" or "PRIVATE", chosen from the resolved
        // conversation.
        val originMessage = a.db.messageDao().findExact(
            if (resolved.isGroup) "GROUP" else "PRIVATE",
            origin.convId,
            origin.senderUid,
            origin.msgId,
        )?.takeUnless { it.deleted }
        return resolved to originMessage?.key?.token
    }

    suspend fun pinDetail(conv: Long, type: String, pinId: Long): Message {
        val a = account()
        val raw = api.pinDetail(a.auth, conv, type, pinId).required()
        a.check(session)
        // The message is built from the response's "message" object, and the type and conversation
        // come from the caller.
        val message = archived(raw.getAsJsonObject("message"), type, conv)
        val row = a.db.messageDao().findExact(type, conv, message.fromUid, message.msgId)
        // The local row has to exist and must not be deleted before local edits and deletions are
        // merged.
        if (row == null || row.deleted) throw IllegalStateException("原消息已不在聊天记录中")
        // 用统一合并器叠加本地的编辑与删除状态，再确认原消息仍可钉住。
        val effective = MessageMutationMerge.apply(a.db, row).takeUnless(MessageEntity::deleted)
            ?.takeIf { it.toDomain().canPin() }
        return effective?.toDomain() ?: throw IllegalStateException("原消息已不在聊天记录中")
    }

    /**
     * Holds snapshotMutex across both the fetch and the transaction that rewrites the local
     * folders.
     */
    suspend fun refreshFolders() = snapshotMutex.withLock {
        val a = account()
        val data = api.folders(a.auth).required()
        a.check(session)
        a.db.withTransaction {
            RefreshFoldersBlock(a, this, data)()
        }
    }

    suspend fun saveFolder(folder: ChatFolder?, name: String, conversations: List<Long>) {
        val normalized = name.trim()
        // The trimmed name is counted in code points, so "  ab  " counts 2 and a single emoji
        // counts 1.
        require(normalized.codePointCount(0, normalized.length) in 1..32) { "名称需为 1–32 个字符" }
        // Duplicates are removed before the limit applies, so 1,500 ids that contain 600 repeats
        // pass.
        require(conversations.distinct().size <= 1_000) { "最多选择 1000 个聊天" }
        val a = account()
        val body = mapOf(
            "name" to normalized,
            "conversationIds" to conversations.distinct(),
            "version" to (folder?.version ?: 0L)
        )
        try {
            (if (folder == null) api.createFolder(a.auth, body) else {
                api.updateFolder(a.auth, folder.id, body)
            }).required()
        } catch (error: Exception) {
            val code = (error as? HttpException)?.code()
                ?: (error as? ChatFeatureException)?.code
            if (code != 409) throw error
            a.check(session)
            refreshFolders()
            // After a version conflict the local list is refreshed first, then a 409
            // ChatFeatureException is thrown, so the caller still sees the failure.
            throw ChatFeatureException(409, "文件夹已被其他设备修改，已刷新列表；可使用最新版本继续，当前选择仍保留")
        }
        a.check(session)
        refreshFolders()
    }

    suspend fun deleteFolder(folder: ChatFolder) {
        val a = account()
        api.deleteFolder(a.auth, folder.id, folder.version).required()
        a.check(session)
        refreshFolders()
    }

    suspend fun orderFolders(ids: List<String>) {
        val a = account()
        api.orderFolders(a.auth, mapOf("ids" to ids)).required()
        a.check(session)
        refreshFolders()
    }

    suspend fun markKnownConversationsRead(conversations: List<Long>) =
        readOutbox.markKnownConversationsRead(conversations)

    suspend fun flushPendingReads() = readOutbox.flushPendingReads()

    /**
     * A null mute means mark read. true or false sets mute for the chosen conversations.
     */
    suspend fun folderAction(id: String, conversations: List<Long>, mute: Boolean?) {
        val a = account()
        val groupConversations = a.db.conversationDao().listAll()
            .filter { it.type == 3 }
            .map(ConversationEntity::convId)
            .toSet()
        val targets = conversations.filter {
            // 排除“我的收藏”会话和 type=3 的会话。
            it != a.uid * 100_000_001L && it !in groupConversations
        }.distinct()
        // Keys are strings so that the map goes into the request body as a JSON object, with each
        // value holding that conversation's unread ids.
        val unreadByConversation = targets.associate {
            it.toString() to a.db.messageDao().findUnreadMsgIds(it, a.uid)
        }
        if (mute == null) {
            val unreadIds = unreadByConversation.values.sumOf { it.size }
            // Marking read is refused before any network call when one conversation has more than
            // 2,000 unread ids or all of them together have more than 20,000. For example, 3 chats
            // of 1,500 each pass, and one chat of 2,001 fails.
            if (unreadByConversation.values.any { it.size > 2_000 } || unreadIds > 20_000) {
                throw IllegalArgumentException("未读消息较多，请分批进入聊天标为已读")
            }
        }
        // A fresh id is made on every call but is sent only with the read request.
        val operationId = UUID.randomUUID().toString()
        val data = if (mute != null) {
            api.muteFolder(a.auth, id, mapOf("conversationIds" to targets, "mute" to mute)).required()
        } else {
            api.readFolder(
                a.auth,
                id,
                mapOf(
                    "conversationIds" to targets,
                    "messageIds" to unreadByConversation,
                    "operationId" to operationId,
                )
            ).required()
        }
        a.check(session)
        // 只更新服务端返回的会话范围。
        val authoritative = data.getAsJsonArray("conversationIds")?.map { it.asLong } ?: emptyList()
        a.db.withTransaction {
            authoritative.forEach { conversationId ->
                if (mute != null) a.db.conversationDao().updateMute(conversationId, mute)
                else {
                    // Only the unread ids gathered before the request are marked read. Messages
                    // that arrive after that point keep their read state, but the badge is still
                    // cleared.
                    unreadByConversation[conversationId.toString()].orEmpty()
                        .forEach { msgId -> a.db.messageDao().markIncomingRead(conversationId, msgId, a.uid) }
                    // The badge goes with the read marks, as opening the chat clears it.
                    a.db.conversationDao().clearUnread(conversationId)
                }
            }
        }
    }

    suspend fun folderEvent(type: String, data: JsonObject) {
        // A folder list change just refreshes the list. Every other type is applied in one
        // transaction, and unknown types change nothing.
        if (type == "CHAT_FOLDERS_CHANGED") return refreshFolders()
        val a = account()
        a.db.withTransaction {
            val conversationIds = data.getAsJsonArray("conversationIds")?.map { it.asLong } ?: emptyList()
            when (type) {
                "CHAT_FOLDER_MUTE" -> {
                    // A missing or JSON-null mute value leaves every conversation unchanged.
                    val mute = data["mute"]?.takeUnless { it.isJsonNull }?.asBoolean
                    if (mute != null) conversationIds.forEach { a.db.conversationDao().updateMute(it, mute) }
                }
                "CHAT_FOLDER_READ" -> conversationIds.forEach { conversationId ->
                    a.db.messageDao().findUnreadMsgIds(conversationId, a.uid)
                        .forEach { msgId -> a.db.messageDao().markIncomingRead(conversationId, msgId, a.uid) }
                    // As in folderAction, the badge goes with the read marks.
                    a.db.conversationDao().clearUnread(conversationId)
                }
            }
        }
    }

    suspend fun openSaved(): Long {
        val a = account()
        // Returns the id of the private conversation that ensurePrivateConversation provides for
        // the current uid under this title.
        return chat.ensurePrivateConversation(a.uid, "我的收藏", null)
    }
    suspend fun savedPage(
        keyword: String = "", category: String = "all", source: Long? = null, before: Long? = null
    ): SavedPage {
        val a = account()
        // before is passed through as the paging cursor. The next cursor is null when the reply's
        // nextBeforeId is absent or JSON null.
        val data = api.saved(a.auth, keyword, category, source, before).required()
        a.check(session)
        val savedConversationId = a.uid * 100_000_001L
        // The saved conversation is ensured before the page's messages are written in the
        // transaction.
        chat.ensurePrivateConversation(a.uid, "我的收藏", null)
        val messages = a.db.withTransaction { savedPageMessages(data, a, savedConversationId) }
        val nextBeforeId = data["nextBeforeId"]?.takeUnless { it.isJsonNull }?.asLong
        return SavedPage(messages, nextBeforeId)
    }
    suspend fun savedSources(keyword: String) = run {
        val a = account()
        val data = api.sources(a.auth, keyword).required()
        a.check(session)
        // Each item's count is read as a number and narrowed to Int.
        data.objects("items").map {
            SavedSource(it.number("sourceConvId"), it.text("title"), it.text("preview"),
                it.number("count").toInt())
        }
    }
    suspend fun refreshSaved() {
        val a = account()
        val data = api.savedSummary(a.auth).required()
        a.check(session)
        // A total of zero or less returns without touching the local database.
        if (data.number("total") <= 0L) return
        // 收藏变更尚未就绪时，先拉取首页快照。
        if (a.db.featureDao().get("saved-changes-ready") != "1") {
            savedPage()
            return
        }
        chat.ensurePrivateConversation(a.uid, "我的收藏", null)
        a.check(session)
        a.db.withTransaction {
            // 在事务内再次确认当前账号未切换。
            RefreshSavedBlock(a, this)()
        }
    }

    companion object {
        /**
         * Turns any failure of load into Result.failure but rethrows cancellation, so cancelling
         * the caller still stops both parallel loads.
         */
        internal suspend fun resolveSavedSourceDirectory(load: suspend () -> List<JsonObject>): Result<List<JsonObject>> = try {
            Result.success(load())
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Result.failure(error)
        }
    }
}
