/*
 * Splits per-conversation read receipts into upload batches. Each conversation's ids are
 * deduplicated and cut into pages of 1000. A page goes into the current batch, and that batch is
 * first emitted under a fresh UUID if the page would repeat its conversation or exceed 32
 * conversations or 8000 ids.
 */
package com.telbenex.im.data.repository

import java.util.UUID

internal fun pendingReadBatches(receipts: Map<Long, List<String>>): List<PendingReadBatch> = buildList {
    val currentIds = mutableMapOf<String, List<String>>()
    var currentTotal = 0
    fun emit() {
        if (currentIds.isEmpty()) return
        add(
            PendingReadBatch(UUID.randomUUID().toString(), currentIds.keys.map(String::toLong), currentIds.toMap()),
        )
        currentIds.clear()
        currentTotal = 0
    }
    // A batch holds each conversation once, at most 32 conversations and 8000 ids.
    receipts.forEach { (conversationId, ids) ->
        ids.distinct().chunked(1_000).forEach { page ->
            if (currentIds.containsKey(conversationId.toString()) || currentIds.size >= 32 || currentTotal + page.size > 8_000) emit()
            currentIds[conversationId.toString()] = page
            currentTotal += page.size
        }
    }
    // Flushes the final batch; empty input yields an empty list.
    emit()
}
