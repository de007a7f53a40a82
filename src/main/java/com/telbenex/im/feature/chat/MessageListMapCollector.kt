package com.telbenex.im.feature.chat

import com.telbenex.im.data.local.entity.MessageEntity
import com.telbenex.im.data.repository.toDomain
import com.telbenex.im.domain.model.Message
import kotlinx.coroutines.flow.FlowCollector

class MessageListMapCollector(private val collector: FlowCollector<List<Message>>) : FlowCollector<List<MessageEntity>> {
    // Maps every row in order, the same mapping the repository's message flows use.
    override suspend fun emit(value: List<MessageEntity>) = collector.emit(value.map { it.toDomain() })
}
