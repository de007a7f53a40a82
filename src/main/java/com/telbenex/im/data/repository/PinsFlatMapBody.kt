/*
 * Parses a pins payload into unique "fromUid:msgId" keys, dropping items without a usable message,
 * then forwards to the collector everything PinsFlow emits over the matching pinned messages.
 */
package com.telbenex.im.data.repository

import com.telbenex.im.data.local.entity.MessageEntity
import com.telbenex.im.domain.model.PinCollection
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal class PinsFlatMapBody(
    private val collector: FlowCollector<PinCollection>,
    private val repository: ChatFeaturesRepository,
    private val conv: Long,
    private val type: String
) {
    suspend fun pinsFlatMap(json: String?) {
        val root = jsonObject(json.orEmpty())
        // Pinned messages are keyed as "fromUid:msgId"
        val pins = root.objects("items").mapNotNull { item ->
            item.getAsJsonObject("message")?.let { archived(it, type, conv) }?.let { "${it.fromUid}:${it.msgId}" }
        }.distinct()

        // An empty key list skips the database query and uses one empty list instead; emitAll
        // suspends while it collects PinsFlow.
        collector.emitAll(
            PinsFlow((if (pins.isEmpty()) flowOf(emptyList<MessageEntity>())
            else repository.database().messageDao().observePinnedMessages(conv, type, pins)),
                repository, root, type, conv)
        )
    }
}
