package com.telbenex.im.data.repository

import com.telbenex.im.data.local.entity.MessageEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

private class PinsFlatMapBody(
    private val `$collector`: FlowCollector<Any?>,
    private val repository: ChatFeaturesRepository,
    private val conv: Long,
    private val type: String
) {
    suspend fun pinsFlatMap(json: String?) {
        // Items lacking a message object, or whose archived result is null, are dropped; duplicate
        // keys are removed.
        val root = jsonObject(json.orEmpty())
        // Pinned messages are keyed as "fromUid:msgId"
        val pins = objects(root, "items").mapNotNull { item ->
            item.getAsJsonObject("message")?.archived(type, conv)?.let { "${it.fromUid}:${it.msgId}" }
        }.distinct()

        // With no pins the query is skipped, but one empty list is still mapped and emitted.
        `$collector`.emitAll(
            (if (pins.isEmpty()) flowOf(emptyList<MessageEntity>())
            else repository.database().messageDao().observePinnedMessages(conv, type, pins))
                .map { messages -> repository.toPinnedMessages(messages, root, type, conv) }
        )
    }
}
