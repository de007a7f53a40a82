/*
 * Applies server-side message edits and deletions to the local database and keeps it in step with
 * the server. Each call first builds a ChatAccount from the session, and it checks the account
 * against the session again after every network call, before it writes. Edits, deletions and
 * tombstones are written inside Room transactions, and the conversation references and previews
 * are refreshed afterwards. Reconciliation pages through the deletions and edits cursors and then
 * the saved-message changes, keeping each cursor in a feature row. It holds syncMutex, which
 * restore replacement also takes.
 */
package com.telbenex.im.data.repository

import androidx.room.withTransaction
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.telbenex.im.core.network.ChatFeatureApi
import com.telbenex.im.core.network.ChatFeatureException
import com.telbenex.im.core.network.required
import com.telbenex.im.core.session.SessionManager
import com.telbenex.im.data.local.LocalDatabaseObserver
import com.telbenex.im.data.local.TelbenexDatabase
import com.telbenex.im.data.local.entity.ChatFeatureState
import com.telbenex.im.data.local.entity.MessageMutationEntity
import com.telbenex.im.domain.model.Message
import com.telbenex.im.domain.model.MessageKey
import com.telbenex.im.domain.model.canEdit
import com.telbenex.im.domain.model.localOnly
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import retrofit2.HttpException

class MessageMutationRepository(
    private val api: ChatFeatureApi,
    private val database: () -> TelbenexDatabase,
    internal val session: SessionManager,
    private val requireWritable: () -> Unit = {}
) {
    // Serializes reconcile passes with local data replacement after a restore, so a sync never
    // writes into data that is being replaced.
    private val syncMutex = Mutex()
    private val reconcileReads =
        SharedReadCache<String, Unit>(CoroutineScope(SupervisorJob() + Dispatchers.IO), 15_000L)
    // Deadline on the System.nanoTime clock, so wall-clock changes do not shorten or stretch the
    // retry wait.
    private var retrySavedChangesAt = 0L
    // Token of the session whose server answered 404 or 501 for saved changes; the retry wait
    // applies only while this token is still current.
    private var unsupportedSavedSession: String? = null

    internal suspend fun replaceLocalDataAfterRestore(
        expectedDatabase: TelbenexDatabase,
        expectedToken: String? = session.token,
        replace: suspend () -> Unit
    ) {
        syncMutex.withLock {
            val account = chatAccount(session, database)
            // Refuses to replace data when the database or token changed between capturing them
            // and taking the lock, for example after an account switch.
            check(account.db === expectedDatabase) { "账号已切换，请重新恢复备份" }
            if (account.token != expectedToken) throw CancellationException("登录会话已改变，请重新恢复备份")
            account.db.withTransaction {
                account.check(session)
                replace()
            }
        }
    }

    suspend fun startBurn(message: Message, seconds: Int, ownerId: Long): Long {
        require(seconds > 0)
        val account = chatAccount(session, database)
        // Throwing CancellationException makes coroutine callers treat an account switch as
        // cancellation rather than failure.
        if (account.uid != ownerId) throw CancellationException("账号已切换")
        // The deadline is kept as a "burn:" feature row; a stored one wins, so a repeat call never
        // extends the burn.
        return account.db.withTransaction {
            startBurn(account, message, seconds)
        }
    }

    suspend fun watchBurnDeadlines(ownerId: Long) {
        val account = chatAccount(session, database)
        if (account.uid != ownerId) throw CancellationException("账号已切换")
        LocalDatabaseObserver.observe { database().featureDao().observeBurnDeadlines() }
            .collectLatest { deadlines ->
                val next = deadlines.mapNotNull { it.value.toLongOrNull() }.minOrNull() ?: return@collectLatest
                // collectLatest cancels this wait whenever the deadline set changes; for deadlines
                // at now+5000 and now+2000 it waits 2000 ms, and past deadlines give 0.
                delay((next - System.currentTimeMillis()).coerceAtLeast(0L))
                account.check(session)
                // Deletes the expired messages and their deadline rows in one transaction.
                BurnDeadlineWatcher(account, this@MessageMutationRepository)(deadlines)
            }
    }

    suspend fun edit(
        message: Message,
        content: String,
        mentions: List<Map<String, Any?>>,
        requestId: String
    ) {
        requireWritable()
        require(message.canEdit(session.uid)) { "此消息不支持编辑" }
        // A 65,536-character message passes and 65,537 is rejected, as is whitespace-only content.
        require(content.isNotBlank() && content.length <= 65_536) {
            "请输入有效文字（最多 65536 字符）"
        }
        val account = chatAccount(session, database)
        val response = api.edit(
            account.auth,
            mapOf(
                "convId" to message.convId,
                "type" to message.conversationType,
                "msgId" to message.msgId,
                "expectedRevision" to message.editRevision,
                "requestId" to requestId,
                "content" to content,
                "mentions" to mentions
            )
        )
        val updated = response.required()
        account.check(session)
        // applyEdit is the same path used for socket events and reconcile pages, so its revision
        // check also ignores a stale response.
        account.db.withTransaction { applyEdit(account, updated) }
    }

    suspend fun delete(messages: List<Message>, everyone: Boolean, requestId: String) {
        // A single request covers 1 to 100 messages, all from one conversation and type.
        require(messages.isNotEmpty() && messages.size <= 100) { "一次最多删除 100 条" }
        require(messages.map { it.convId to it.conversationType }.distinct().size == 1)
        val account = chatAccount(session, database)
        require(messages.none(Message::localOnly)) { "这些消息只能从当前设备删除" }
        val first = messages.first()
        // The account's own saved-messages conversation
        val saved = first.toUid == account.uid &&
            first.fromUid == account.uid &&
            first.convId == account.uid * 100_000_001L
        if (saved) {
            require(!everyone)
            val response = api.deleteSaved(account.auth, mapOf("msgIds" to messages.map { it.msgId }))
            response.required()
            account.check(session)
            account.db.withTransaction {
                messages.forEach {
                    // References are not refreshed per message; refreshDeletedConversation below
                    // refreshes them once for the whole batch.
                    tombstone(account, MessageKey(it.conversationType, it.convId, it.fromUid, it.msgId), false)
                }
                refreshDeletedConversation(account, first.convId)
            }
            return
        }
        val response = api.delete(
            account.auth,
            mapOf(
                "convId" to first.convId,
                "type" to first.conversationType,
                "scope" to if (everyone) "EVERYONE" else "SELF",
                "requestId" to requestId,
                "messages" to messages.map { mapOf("msgId" to it.msgId, "fromUid" to it.fromUid) }
            )
        )
        val updates = response.required()
        account.check(session)
        account.db.withTransaction { applyDelete(account, updates) }
    }

    suspend fun clearEveryone(convId: Long, type: String, requestId: String) {
        val account = chatAccount(session, database)
        val response = api.clear(
            account.auth,
            mapOf("convId" to convId, "type" to type, "requestId" to requestId)
        )
        val conversation = response.required()
        account.check(session)
        // The whole response is validated before any local write, so a mismatched id, type or
        // missing updates array leaves local history untouched.
        check(
            conversation.number("convId") == convId &&
                conversation.text("type") == type &&
                conversation["updates"]?.isJsonArray == true
        ) { "服务器返回的会话不匹配，聊天记录已保留" }
        val updates = conversation.objects("updates")
        check(
            updates.all { it.number("convId") == convId && it.text("type") == type && it.text("scope") == "EVERYONE" }
        ) { "服务器返回的删除范围不匹配，聊天记录已保留" }
        account.db.withTransaction {
            // Conversation refresh is skipped per update and done once after all updates are
            // applied.
            updates.forEach { applyDelete(account, it, false) }
            refreshDeletedConversation(account, convId)
        }
    }

    // Removes messages only on this device, without a server call, but still records tombstones so
    // later sync cannot bring them back.
    suspend fun deleteLocal(messages: List<Message>) {
        val account = chatAccount(session, database)
        account.db.withTransaction {
            messages.forEach {
                tombstone(account, MessageKey(it.conversationType, it.convId, it.fromUid, it.msgId), false)
                refreshDeletedConversation(account, it.convId)
            }
        }
    }

    suspend fun event(type: String, data: JsonObject) {
        val account = chatAccount(session, database)
        // One transaction covers the whole event, so a cleared history with many updates is
        // applied all or nothing.
        account.db.withTransaction {
            when (type) {
                "chat:message:edited" -> applyEdit(account, data)
                "chat:message:deleted" -> applyDelete(account, data)
                "chat:history:cleared" -> {
                    data.objects("updates").forEach {
                        applyDelete(account, it)
                    }
                }
                // The socket's MESSAGES_DELETED, MESSAGE_UPDATED and SAVED_MESSAGES_DELETED.
                else -> handleEvent(type, account, data)
            }
        }
    }

    suspend fun reconcile() {
        reconcile(true)
    }

    suspend fun reconcile(force: Boolean) {
        val account = chatAccount(session, database)
        // A non-forced call goes through reconcileReads keyed by uid and token, so results are
        // never shared across accounts or sessions.
        if (force) reconcileNow(account)
        else reconcileReads.get("${account.uid}:${account.token}") { reconcileNow(account) }
        account.check(session)
    }

    private suspend fun reconcileNow(account: ChatAccount) {
        syncMutex.withLock {
        account.check(session)
        for (kind in listOf("deletions", "edits")) {
            // A missing or unparsable cursor starts from 0, which pulls the full history for that
            // kind.
            var cursor = account.db.featureDao().get("cursor:$kind")?.toLongOrNull() ?: 0L
            do {
                account.check(session)
                val page =
                    (if (kind == "deletions") api.deletions(account.auth, cursor) else api.edits(account.auth, cursor))
                        .required()
                account.check(session)
                val nextCursor = page.number("nextCursor")
                val hasMore = page["hasMore"]?.asBoolean ?: false
                // The cursor may stay put only on the final page; with cursor 50, nextCursor 50
                // passes when hasMore is false and fails when it is true, which stops an endless
                // loop.
                check(nextCursor >= cursor && !(hasMore && nextCursor <= cursor)) { "同步游标未前进，请重试" }
                account.db.withTransaction {
                    page.objects("updates").forEach { item ->
                        if (kind == "deletions") applyDelete(account, item)
                        else applyEdit(account, item)
                    }
                    // Each page and its cursor are committed together, so an interrupted sync
                    // resumes after the last fully applied page.
                    account.db.featureDao().put(ChatFeatureState("cursor:$kind", nextCursor.toString()))
                }
                cursor = nextCursor
            } while (hasMore)
        }
        // The fallback below runs only when saved-changes sync reports itself unavailable; its
        // other errors propagate out of reconcile.
        if (syncSavedChanges(account)) return
        // Fallback for servers without the saved-changes feed
        var after = 0L
        while (true) {
            account.check(session)
            val deleted = api.savedDeleted(account.auth, after).required()
            account.check(session)
            // A missing or JSON-null nextAfterId ends the loop after this page.
            val nextAfterId = deleted["nextAfterId"]?.takeUnless { it.isJsonNull }?.asLong
            account.db.withTransaction {
                deleted.objects("updates").forEach { item ->
                    tombstone(
                        account,
                        MessageKey(item.text("type"), item.number("convId"), item.number("fromUid"), item.text("msgId")),
                        false
                    )
                    refreshDeletedConversation(account, item.number("convId"))
                }
            }
            if (nextAfterId == null) break
            // The id must rise strictly; a repeated or lower value throws instead of fetching the
            // same page again.
            check(nextAfterId > after) { "收藏同步游标未前进" }
            after = nextAfterId
        }
        }
    }

    private suspend fun syncSavedChanges(account: ChatAccount): Boolean {
        // Within five minutes of a 404 or 501 for this same token, the server is not asked again
        // and the ready flag is cleared.
        if (unsupportedSavedSession == account.token && System.nanoTime() < retrySavedChangesAt) {
            account.db.featureDao().remove("saved-changes-ready")
            return false
        }
        val dao = account.db.featureDao()
        // This cursor persists across calls, so each pass fetches only changes after the last
        // committed page.
        var cursor = dao.get("cursor:saved-changes-v1")?.toLongOrNull() ?: 0L
        return try {
            do {
                account.check(session)
                val page = api.savedChanges(account.auth, cursor).required()
                account.check(session)
                val updates = validatedSavedChanges(page, cursor, account.uid)
                val next = page.number("nextCursor")
                // Deleted items become tombstones and live ones are stored, with the cursor, in one
                // transaction.
                account.db.withTransaction { syncSavedChanges(account, updates, next) }
                cursor = next
            } while (page["hasMore"].asBoolean)
            account.db.featureDao().put(ChatFeatureState("saved-changes-ready", "1"))
            unsupportedSavedSession = null
            true
        } catch (error: Exception) {
            val statusCode = when (error) {
                is HttpException -> error.code()
                is ChatFeatureException -> error.code
                else -> null
            }
            // Only 404 and 501 mean the feed is unsupported; any other error, including network
            // failures without a status, is rethrown.
            if (statusCode != 404 && statusCode != 501) throw error
            account.check(session)
            // Server lacks the feed for this session; retry after five minutes
            unsupportedSavedSession = account.token
            // 300,000,000,000 ns is 300 seconds.
            retrySavedChangesAt = System.nanoTime() + 300_000_000_000L
            account.db.featureDao().remove("saved-changes-ready")
            false
        }
    }

    internal suspend fun applyEdit(account: ChatAccount, update: JsonObject) {
        val key = MessageKey(
            update.text("type"),
            update.number("convId"),
            update.number("fromUid"),
            update.text("msgId")
        )
        val dao = account.db.featureDao()
        val existing = dao.mutation(key.token)
        val revision = update.number("revision").toInt()
        // A tombstoned message never accepts edits; otherwise the revision must rise, so with
        // stored revision 3 an update with revision 3 is dropped and revision 4 is applied.
        if (existing?.deleted == true || revision <= (existing?.revision ?: 0)) return
        // The raw update JSON is stored with the mutation so it can be merged into the message
        // row.
        val mutation = MessageMutationEntity(key.token, revision, update.number("editedAt"), update.toString())
        dao.putMutation(mutation)
        // The mutation is saved even when the message is not stored locally, which lets a later
        // merge use it.
        account.db.messageDao().findExact(key.type, key.convId, key.fromUid, key.msgId)?.let {
            account.db.messageDao().upsert(MessageMutationMerge.merge(it, mutation))
        }
        // Other messages in the conversation that reference this one are refreshed to show the
        // edit.
        MessageMutationMerge.references(account.db, key.convId)
        MessageMutationMerge.preview(account.db, key.convId, account.uid)
    }

    internal suspend fun applyDelete(
        account: ChatAccount,
        update: JsonObject,
        refreshConversation: Boolean = true
    ) {
        val convId = update.number("convId")
        // Each entry supplies fromUid and msgId, while type and convId come from the enclosing
        // update; non-object entries are skipped by objects.
        update.objects("messages").forEach { entry ->
            val key = MessageKey(
                update.text("type"),
                convId,
                entry.number("fromUid"),
                entry.text("msgId")
            )
            tombstone(account, key, false)
        }
        if (refreshConversation) refreshDeletedConversation(account, convId)
    }

    internal suspend fun refreshDeletedConversation(account: ChatAccount, conv: Long) {
        // Records that this conversation had messages removed, as a reduced-unread flag keyed by
        // its id.
        account.db.featureDao().put(ChatFeatureState("reduced-unread:$conv", "true"))
        MessageMutationMerge.references(account.db, conv)
        MessageMutationMerge.preview(account.db, conv, account.uid, true)
    }

    internal suspend fun tombstone(
        account: ChatAccount,
        key: MessageKey,
        refreshReferences: Boolean = true
    ) {
        val existing = account.db.featureDao().mutation(key.token)
        // An existing mutation keeps its revision and data and is only marked deleted, so
        // applyEdit later rejects edits for the key.
        account.db.featureDao().putMutation((existing ?: MessageMutationEntity(key.token)).copy(deleted = true))
        account.db.messageDao().deleteExact(key.type, key.convId, key.fromUid, key.msgId)
        // Batch callers pass false and refresh references once for the conversation.
        if (refreshReferences) MessageMutationMerge.references(account.db, key.convId)
    }
}

internal fun chatAccount(session: SessionManager, database: () -> TelbenexDatabase): ChatAccount {
    // Requires a positive uid and an active login; a null token also fails with the same message.
    check(session.uid > 0 && session.loggedIn.value) { "请先登录" }
    return ChatAccount(session.uid, session.token ?: error("请先登录"), database())
}

/**
 * A missing array gives an empty list, and non-object elements are dropped.
 */
internal fun JsonObject.objects(name: String): List<JsonObject> =
    getAsJsonArray(name)?.mapNotNull { element -> element.takeIf { it.isJsonObject }?.asJsonObject }.orEmpty()

/**
 * A missing or JSON-null field reads as 0, so callers cannot tell absence from an actual zero.
 */
internal fun JsonObject.number(name: String): Long =
    get(name)?.takeUnless { it.isJsonNull }?.asLong ?: 0L

/**
 * A missing or JSON-null field reads as an empty string.
 */
internal fun JsonObject.text(name: String): String =
    get(name)?.takeUnless { it.isJsonNull }?.asString.orEmpty()

/**
 * Malformed JSON or a non-object value yields an empty JsonObject instead of throwing.
 */
internal fun jsonObject(value: String): JsonObject =
    runCatching { JsonParser.parseString(value).asJsonObject }.getOrElse { JsonObject() }
