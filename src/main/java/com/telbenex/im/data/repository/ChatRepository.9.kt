package com.telbenex.im.data.repository

import com.telbenex.im.core.di.AppContainer
import com.telbenex.im.core.session.SessionManager
import com.telbenex.im.core.ws.TelbenexWsClient
import com.telbenex.im.data.local.TelbenexDatabase
import com.telbenex.im.domain.model.ForwardTarget
import com.telbenex.im.domain.model.Message
import com.telbenex.im.domain.model.canForward
import com.telbenex.im.domain.model.canRecall
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Chat messages + WebSocket pushes.
 */
@Suppress("ReturnCount", "LongMethod")
class ChatRepository(
    private val databaseProvider: () -> TelbenexDatabase,
    private val sessionManager: SessionManager,
    private val wsClient: TelbenexWsClient,
    private val requireWritable: () -> Unit,
) {
    suspend fun searchTextMessages(convId: Long, keyword: String): List<Message> {
        val query = keyword.trim()
        if (query.isBlank()) return emptyList()
        val dao = databaseProvider().messageDao()
        return dao.searchTextMessages(convId, query)
            .filterNot(::isLegacyRiskNotice)
            .map(::toDomain)
    }

    /**
     * Scans candidates in batches of 256 and collects up to [limit] (clamped to 1..100) matches.
     * The returned cursor points past the last scanned row, or is null when nothing is left.
     */
    suspend fun searchMessagePage(convId: Long, types: List<String>, after: SearchCursor? = null, limit: Int = 50, matches: (Message) -> Boolean): SearchPage = withContext(Dispatchers.Default) {
        val dao = databaseProvider().messageDao()
        val matched = ArrayList<Message>()
        var token = after
        var candidateCursor = after
        val pageLimit = limit.coerceIn(1, 100)
        while (true) {
            coroutineContext.ensureActive()
            // A null cursor tells the query to start from the beginning. The 0L timestamp and
            // sequence are then just filler values.
            val rows = dao.searchCandidates(convId, types, candidateCursor == null, candidateCursor?.timestamp ?: 0L, candidateCursor?.localSeq ?: 0L, 256)
            if (rows.isEmpty()) return@withContext SearchPage(matched, null)
            for (row in rows) {
                if (!isLegacyRiskNotice(row) && matches(toDomain(row))) {
                    // The page-full check runs only when another match turns up, so the returned
                    // token still points at the row before it. The next page therefore starts at
                    // that match.
                    if (matched.size == pageLimit) return@withContext SearchPage(matched, token)
                    matched.add(toDomain(row))
                }
                // The token advances past non-matching rows too, so later pages don't rescan them.
                token = SearchCursor(row.timestamp, row.localSeq)
            }
            candidateCursor = token
            // A short batch means no candidates remain, so a null cursor is returned even if the
            // page isn't full.
            if (rows.size < 256) return@withContext SearchPage(matched, null)
        }
        @Suppress("UNREACHABLE_CODE")
        SearchPage(matched, null)
    }

    suspend fun listMessagesForSearch(convId: Long, limit: Int = 500): List<Message> {
        val dao = databaseProvider().messageDao()
        return dao.listByConversationDesc(convId, limit)
            .filterNot(::isLegacyRiskNotice)
            .map(::toDomain)
    }

    suspend fun deleteMessage(msgId: String) {
        findMessage(msgId)?.let { AppContainer.messageMutations.deleteLocal(listOf(it)) }
    }
    suspend fun findMessage(msgId: String): Message? =
        databaseProvider().messageDao().findByMsgId(msgId)?.let(::toDomain)

    fun recallMessage(message: Message) {
        require(canRecall(message, sessionManager.uid)) { "\u53ea\u6709\u5df2\u53d1\u9001\u6210\u529f\u4e14\u57285\u5206\u949f\u5185\u7684\u6d88\u606f\u53ef\u4ee5\u64a4\u56de" }
        // A toUid of 0 selects the group recall type.
        val type = if (message.toUid == 0L) "RECALL_GROUP" else "RECALL_PRIVATE"
        wsClient.send(type, mapOf("convId" to message.convId, "msgId" to message.msgId))
    }

    suspend fun forwardMessages(sources: List<Message>, targets: List<ForwardTarget>) {
        requireWritable()
        // requireWritable runs before the empty check, so it can throw even when there is nothing
        // to forward.
        if (sources.isEmpty() || targets.isEmpty()) return
        require(sources.all(::canForward)) { "\u6240\u9009\u6d88\u606f\u5305\u542b\u4e0d\u652f\u6301\u8f6c\u53d1\u7684\u5185\u5bb9" }
        // One send per target per source, so 3 sources to 2 targets makes 6 sends. Each target
        // gets the sources in list order.
        targets.forEach { target ->
            sources.forEach { source ->
                forwardMessage(source, target.targetId, target.isGroup, target.title, target.avatar)
            }
        }
    }
}
