/*
 * Turns each list of message rows from upstream into a window of at most limit messages, drops
 * legacy risk notices and hydrates reply previews with originals loaded from the database for
 * convId. The shared previous reference holds the last emitted messages by key, so a message equal
 * to its earlier version keeps the same instance. It is replaced just before each emit.
 */
package com.telbenex.im.data.repository

import com.telbenex.im.core.message.needsReplyMediaHydration
import com.telbenex.im.core.network.stringOrNull
import com.telbenex.im.data.local.TelbenexDatabase
import com.telbenex.im.data.local.entity.MessageEntity
import com.telbenex.im.domain.model.Message
import com.telbenex.im.domain.model.MessageKey
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class MessageWindowFlow(
    private val upstream: Flow<List<MessageEntity>>,
    private val limit: Int,
    private val repository: ChatRepository,
    private val previous: Ref.ObjectRef<Map<MessageKey, Message>>,
    private val database: TelbenexDatabase,
    private val convId: Long,
) : Flow<ChatRepository.MessageWindow> {

    override suspend fun collect(collector: FlowCollector<ChatRepository.MessageWindow>) {
        upstream.collect { entities ->
            val hasMore = entities.size > limit
            // Keeps the first limit rows and then reverses their order.
            val ordered = entities
                .asSequence()
                .take(limit)
                .toList()
                .asReversed()
                .filterNot(repository::isLegacyRiskNotice)
                .map { entity -> entity.toDomain().reuseUnchanged() }

            val originalIds =
                ordered.mapNotNull(Message::replyJson).filter(::needsReplyMediaHydration)
                    .mapNotNull { reply -> reply.stringOrNull("msgId", "msg_id") }
                    .distinct()
            // Ids are queried in batches of 400, so 900 ids take three DAO calls.
            val replyOriginals = originalIds.chunked(400).flatMap { ids ->
                database.messageDao().replyOriginals(convId, ids)
                    .filterNot(repository::isLegacyRiskNotice)
                    .map(MessageEntity::toDomain)
            }
            // Reuse is checked again after hydration, so hydrated messages equal to the last
            // emission also keep their instance.
            val messages = hydrateReplyMedia(ordered, replyOriginals)
                .map { it.reuseUnchanged() }

            previous.element = messages.associateBy(Message::key)
            collector.emit(
                ChatRepository.MessageWindow(
                    messages = messages,
                    hasMore = hasMore,
                    limit = limit,
                )
            )
        }
    }

    // Returns the previously emitted instance when it is equal, so unchanged items keep their identity.
    private fun Message.reuseUnchanged(): Message = previous.element[key].takeIf { it == this } ?: this
}
