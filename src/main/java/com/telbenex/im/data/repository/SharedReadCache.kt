/*
 * Shares one lazily started load per key among concurrent callers and caches its result, success
 * or failure, until a per-entry expiry time. A loaded value stays fresh for ttl when cacheable
 * accepts it, and for 3_000 otherwise. A failure stays fresh for failureTtl and is rethrown to
 * every caller of that entry. invalidate clears the table and bumps a generation counter, and a
 * get whose entry came from an older generation throws CancellationException after its await. The
 * mutex guards the entries, the generation counter and freshUntil.
 */
package com.telbenex.im.data.repository

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class SharedReadCache<K, V>(
    private val scope: CoroutineScope,
    internal val ttl: Long = 60_000,
    internal val now: () -> Long = { System.nanoTime() / 1_000_000 },
    internal val cacheable: (V) -> Boolean = { true },
    internal val failureTtl: Long = 3_000
) {
    private class Entry<V>(
        val task: Deferred<Result<V>>,
        val generation: Long,
        var freshUntil: Long = Long.MAX_VALUE
    )

    internal val mutex = Mutex()
    private val entries = mutableMapOf<K, Entry<V>>()
    private var generation = 0L

    suspend fun invalidate() = mutex.withLock {
        generation += 1
        entries.clear()
    }

    suspend fun get(key: K, force: Boolean = false, load: suspend () -> V): V {
        val entry = mutex.withLock {
            var current = entries[key]
            // A running entry is reused even when force is set; only a finished entry that is
            // forced or past freshUntil gets replaced.
            if (current == null || (current.task.isCompleted && (force || now() >= current.freshUntil))) {
                // Drop stale entries, then every finished one if the table is still full.
                entries.entries.removeAll { it.value.task.isCompleted && now() >= it.value.freshUntil }
                // This clears only finished entries, so running loads stay and the table can grow
                // past 256.
                if (entries.size >= 256) entries.entries.removeAll { it.value.task.isCompleted }
                // lateinit lets the task body refer to the entry that holds it; the body runs only
                // after the entry is assigned and the task is awaited.
                lateinit var created: Entry<V>
                val task = scope.async(start = CoroutineStart.LAZY) {
                    runCatching { load() }.also { result ->
                        // Record how long the result stays fresh.
                        mutex.withLock {
                            // Example: a failure at now = 10_000 with the default failureTtl gives
                            // freshUntil = 13_000.
                            created.freshUntil = now() + when {
                                result.exceptionOrNull() != null -> failureTtl
                                cacheable(result.getOrThrow()) -> ttl
                                else -> 3_000
                            }
                        }
                    }
                }
                created = Entry(task, generation)
                current = created
                entries[key] = created
            }
            current
        }
        val value = entry.task.await().getOrThrow()
        // Example: the entry was created at generation 0 and invalidate raised the counter to 1,
        // so this caller gets CancellationException rather than the loaded value.
        mutex.withLock { if (entry.generation != generation) throw CancellationException("Read invalidated") }
        return value
    }
}
