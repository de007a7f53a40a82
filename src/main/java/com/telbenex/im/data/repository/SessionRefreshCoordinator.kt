/*
 * Runs at most one refresh job per session key and returns the running job to any caller who asks
 * while it is active. A refresh that finishes normally suppresses non-forced requests for 60
 * seconds. A forced request raises the entry's revision, and a running job repeats its refresh
 * until the revision stops changing. All shared entry state is read and written under this
 * instance's monitor: the synchronized request method and the synchronized(this) blocks inside the
 * job.
 */
package com.telbenex.im.data.repository

import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class SessionRefreshCoordinator(
    private val scope: CoroutineScope,
    internal val now: () -> Long = { System.nanoTime() / 1_000_000 }
) {
    private class Entry {
        var job: Job? = null
        var completedAt: Long? = null
        var revision = 0L
    }

    private val entries = mutableMapOf<String, Entry>()

    @Synchronized
    fun request(
        session: String,
        force: Boolean = false,
        queueIfRunning: Boolean = true,
        failed: (Exception) -> Unit = {},
        refresh: suspend () -> Unit
    ): Job? {
        val entry = entries.getOrPut(session, ::Entry)
        // A forced request bumps the revision so a running refresh repeats;
        // without queueing it only counts when no refresh is running.
        if (force && (queueIfRunning || entry.job == null)) entry.revision += 1
        entry.job?.let { return it }
        val completedAt = entry.completedAt
        // Example: a refresh completed at 1_000 ms and now is 50_000, so 49_000 < 60_000 and null
        // is returned without starting work.
        if (!force && completedAt != null && now() - completedAt < 60_000) return null
        entry.completedAt = null
        // Lazy start lets entry.job be assigned below before the body can run.
        return scope.launch(start = CoroutineStart.LAZY) requestJob@{
            var revision = 0L
            try {
                // Repeat while the revision changed during the refresh.
                do {
                    revision = synchronized(this@SessionRefreshCoordinator) { entry.revision }
                    refresh()
                } while (synchronized(this@SessionRefreshCoordinator) {
                        val again = entry.revision != revision
                        // The job is cleared under the same lock as the revision comparison, so a
                        // later forced request either triggers another loop or starts a new job.
                        if (!again) entry.job = null
                        again
                    })
                synchronized(this@SessionRefreshCoordinator) { entry.completedAt = now() }
            } catch (exception: CancellationException) {
                synchronized(this@SessionRefreshCoordinator) {
                    if (entries[session] === entry && entry.job === coroutineContext[Job]) entry.job = null
                }
                throw exception
            } catch (exception: Exception) {
                // completedAt stays null here, so the next request retries at once instead of
                // waiting 60 seconds.
                synchronized(this@SessionRefreshCoordinator) { if (entry.job === coroutineContext[Job]) entry.job = null }
                failed(exception)
            }
        }.also {
            entry.job = it
            it.start()
        }
    }
}
