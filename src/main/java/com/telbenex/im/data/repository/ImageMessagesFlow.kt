/*
 * Adapts an upstream flow of message entity lists into a flow of domain message lists, converting
 * each list only when it is collected.
 */
package com.telbenex.im.data.repository

import com.telbenex.im.data.local.entity.MessageEntity
import com.telbenex.im.domain.model.Message

// Maps each emitted list of message entities to domain messages.
internal class ImageMessagesFlow(
    private val upstream: kotlinx.coroutines.flow.Flow<List<MessageEntity>>,
) : kotlinx.coroutines.flow.Flow<List<Message>> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<List<Message>>) {
        // Each upstream list, empty ones included, yields exactly one emission, in upstream order.
        upstream.collect { entities ->
            collector.emit(
                entities.map { it.toDomain() },
            )
        }
    }
}
