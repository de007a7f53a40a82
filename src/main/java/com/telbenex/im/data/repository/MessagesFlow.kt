/*
 * Maps every upstream list of message rows to domain messages, drops legacy risk notices and
 * hydrates reply media. Unlike the windowed flow, it applies no limit and keeps no previous
 * emission.
 */
package com.telbenex.im.data.repository

import com.telbenex.im.data.local.entity.MessageEntity
import com.telbenex.im.domain.model.Message
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class MessagesFlow(
    private val upstream: Flow<List<MessageEntity>>,
    private val repository: ChatRepository,
) : Flow<List<Message>> {

    override suspend fun collect(collector: FlowCollector<List<Message>>) {
        upstream.collect { entities ->
            collector.emit(
                hydrateReplyMedia(
                    entities
                        .filterNot(repository::isLegacyRiskNotice)
                        .map(MessageEntity::toDomain)
                )
            )
        }
    }
}
