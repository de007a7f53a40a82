/*
 * Turns an upstream flow of entity lists into domain message lists by collecting upstream into a
 * MessageListMapCollector that wraps the downstream collector, only when collected.
 */
package com.telbenex.im.feature.chat

import com.telbenex.im.data.local.entity.MessageEntity
import com.telbenex.im.domain.model.Message
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MappedMessagesFlow(
    private val upstream: Flow<List<MessageEntity>>,
) : Flow<List<Message>> {
    override suspend fun collect(collector: FlowCollector<List<Message>>) {
        upstream.collect(MessageListMapCollector(collector = collector))
    }
}
