/*
 * Runs safety-notice refreshes one at a time on a single coroutine, and only for the current
 * owner. A full refresh queue keeps only the latest owner, so requests made during a refresh
 * collapse into one.
 */
package com.telbenex.im.data.repository

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

internal class SafetyNoticeRefreshCoordinator(
    scope: CoroutineScope,
    private val currentOwner: () -> Long,
    private val refresh: suspend (Long) -> Unit,
) {
    private val requests = Channel<Long>(Channel.CONFLATED)

    init {
        scope.launch {
            for (owner in requests) {
                // The owner is checked again because it may have changed while the request waited.
                if (owner <= 0L || owner != currentOwner()) continue
                try {
                    refresh(owner)
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so that the loop ends when the scope is cancelled.
                    throw e
                } catch (e: Exception) {
                    // A failed refresh is dropped; the next request tries again
                }
            }
        }
    }

    fun request(owner: Long) {
        if (owner <= 0L || owner != currentOwner()) return
        requests.trySend(owner)
    }
}
