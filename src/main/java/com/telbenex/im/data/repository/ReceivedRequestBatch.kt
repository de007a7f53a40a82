/*
 * Loads request states for a batch of senders concurrently in the caller's scope, keeping only
 * senders whose state resolved.
 */
package com.telbenex.im.data.repository

import com.telbenex.im.data.local.TelbenexDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal suspend fun CoroutineScope.loadReceivedRequestBatch(
    batch: List<Long>,
    db: TelbenexDatabase,
    ownerId: Long,
    repository: ContactRepository
): List<Pair<Long, MemberAccountState>> = batch.map { senderId ->
    async {
        // One async runs per sender; awaitAll keeps the batch order and rethrows the first
        // failure.
        repository.loadReceivedRequestState(
            db = db,
            ownerId = ownerId,
            senderId = senderId
        )
    }
}.awaitAll().mapNotNull { (userId, state) ->
    state?.let { userId to it }
}
