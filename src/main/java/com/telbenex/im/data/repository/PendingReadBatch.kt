/*
 * One read-receipt upload: an operation id, its conversations, and message ids keyed by
 * conversation id string.
 */
package com.telbenex.im.data.repository

data class PendingReadBatch(
    val operationId: String,
    val conversationIds: List<Long>,
    val messageIds: Map<String, List<String>>,
)
