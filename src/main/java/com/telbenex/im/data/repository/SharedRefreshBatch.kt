package com.telbenex.im.data.repository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

/**
 * Keeps exactly one running operation for a key and gives followers a short window in which later
 * triggers are coalesced. Every waiter observes the same Result, including failures and cancellation.
 */
class SharedRefreshBatch<K : Any>(
    private val scope: CoroutineScope,
    private val settleMillis: Long = 150
) {
    private val entries = mutableMapOf<K, Entry>()

    suspend fun run(key: K, refresh: suspend () -> Unit) {
        val entry = synchronized(entries) {
            // Repeat triggers bump the revision to force another pass; a new task stays lazy until
            // awaited.
            entries[key]?.also { it.revision++ } ?: Entry().also { created ->
                created.task = scope.async(start = CoroutineStart.LAZY) {
                    runCatching {
                        // Re-run the refresh until no new trigger arrived while it was in flight.
                        while (true) {
                            delay(settleMillis)
                            // A bump during the refresh forces another pass.
                            val stableRevision = synchronized(entries) { created.revision }
                            val outcome = runCatching { refresh() }
                            coroutineContext.ensureActive()
                            val finished = synchronized(entries) {
                                // Removal shares the lock with the bump, so a trigger either
                                // forces a rerun or creates a fresh entry.
                                if (stableRevision == created.revision) { entries.remove(key); true } else false
                            }
                            if (finished) {
                                outcome.getOrThrow()
                                break
                            }
                        }
                    }.also {
                        synchronized(entries) {
                            // The identity check keeps a newer entry from being removed.
                            if (entries[key] === created) entries.remove(key)
                        }
                    }
                }
                entries[key] = created
            }
        }
        // The first await starts the task; every waiter rethrows the same failure.
        entry.task.await().getOrThrow()
    }

    private class Entry {
        var revision = 0L
        lateinit var task: Deferred<Result<Unit>>
    }
}
