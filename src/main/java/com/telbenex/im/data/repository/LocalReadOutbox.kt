/*
 * Marks conversations read locally and queues the read reports meant for the server as JSON rows
 * in the feature table. markKnownConversationsRead does the local updates and the queueing in one
 * database transaction, checking the session at its start and end. flushPendingReads later sends
 * the queued rows one at a time.
 */
package com.telbenex.im.data.repository

import androidx.room.withTransaction
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.telbenex.im.core.network.ChatFeatureApi
import com.telbenex.im.core.network.required
import com.telbenex.im.core.session.SessionManager
import com.telbenex.im.data.local.TelbenexDatabase
import com.telbenex.im.data.local.entity.ChatFeatureState
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class LocalReadOutbox(
    private val api: ChatFeatureApi,
    private val database: () -> TelbenexDatabase,
    private val session: SessionManager
) {
    /**
     * Serializes flushes so two callers cannot send the same queued row at once.
     */
    private val pendingReadMutex = Mutex()

    private fun account() = chatAccount(session, database)

    suspend fun markKnownConversationsRead(conversations: List<Long>) {
        val active = account()
        active.db.withTransaction {
            active.check(session)
            val pending = linkedMapOf<Long, List<String>>()
            conversations.distinct().forEach { conversationId ->
                val conversation = active.db.conversationDao().findById(conversationId) ?: return@forEach
                val unread = active.db.messageDao().findUnreadMsgIds(conversationId, active.uid)
                // A conversation with a zero unread counter and no unread ids is skipped entirely,
                // including its preview update.
                if (conversation.unread == 0 && unread.isEmpty()) return@forEach
                // Updates run in slices of 500 ids; for example, 1,200 ids give three calls of
                // 500, 500 and 200.
                unread.chunked(500).forEach { chunk ->
                    active.db.messageDao().markKnownIncomingRead(conversationId, chunk, active.uid)
                }
                MessageMutationMerge.preview(active.db, conversationId, active.uid, true)
                // Only conversations of type other than 3 that are not with the own account are reported to the server.
                if (conversation.type != 3 && conversation.targetId != active.uid && unread.isNotEmpty()) {
                    pending[conversationId] = unread
                }
            }
            // Each batch request is stored as JSON under its operation id, in the same transaction
            // as the local read marks.
            pendingReadBatches(pending).forEach { request ->
                active.db.featureDao().put(
                    ChatFeatureState("pending-read:${request.operationId}", Gson().toJson(request))
                )
            }
            active.check(session)
        }
    }

    suspend fun flushPendingReads() = pendingReadMutex.withLock {
        val active = account()
        active.check(session)
        while (true) {
            val pending = active.db.featureDao().pendingReads().firstOrNull() ?: break
            val body = JsonParser.parseString(pending.value).asJsonObject
            api.readKnown(active.auth, body).required()
            active.check(session)
            // The row is deleted only after the request and the session check, so an error thrown
            // before this point leaves it queued for the next flush.
            active.db.featureDao().remove(pending.key)
            active.check(session)
        }
    }
}
