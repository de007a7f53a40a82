/*
 * Fetches endpoint configuration and keeps the latest successful result in current, spacing
 * attempts apart and backing off after failures. One lock lets only one refresh run at a time, and
 * refresh checks a minimum gap, the scheduled next check and the failure count before fetching;
 * connectionFailed forces a refresh only when the failing origin is the active one.
 */
package com.telbenex.im.core.config

import java.util.concurrent.locks.ReentrantLock

internal class EndpointResolver(
    private val fetch: (String) -> EndpointConfiguration,
    private val changed: (EndpointConfiguration) -> Unit,
    private val now: () -> Long = System::currentTimeMillis,
    private val diagnostic: (String) -> Unit = {}
) {
    @Volatile var current: EndpointConfiguration? = null
        private set

    private var nextCheck = 0L
    private var lastAttempt = 0L
    private var failures = 0
    private val refreshLock = ReentrantLock()

    fun refresh(force: Boolean = false) {
        // Only one refresh may run at a time; concurrent callers return immediately.
        if (!refreshLock.tryLock()) return
        try {
            val current = now()
            val retryReady = failures == 0 || current >= nextCheck
            val minimumGap = lastAttempt == 0L || current - lastAttempt >= 15_000L
            // Needs 15 s since the last attempt, plus either force or a reached nextCheck; after a
            // failure, force alone cannot skip the backoff.
            if (!minimumGap || !(force || current >= nextCheck) || !retryReady) return
            lastAttempt = current
            val fetched = fetch("https://endpoints.example")
            // Triggers changed only when the base URL differs, which includes the first success
            // when nothing was active yet.
            val changedOrigin = fetched.baseUrl != this.current?.baseUrl
            this.current = fetched.copy(checkedAt = current)
            failures = 0
            nextCheck = current + fetched.refreshAfterSeconds * 1_000L
            if (changedOrigin) {
                changed(this.current!!)
                diagnostic("selected ${this.current!!.baseUrl}, source=${this.current!!.sourcePlatform}, version=${this.current!!.version}")
            }
        } catch (error: Exception) {
            diagnostic("refresh failed (${error.javaClass.simpleName}); active=${this.current?.baseUrl ?: "unavailable"}")
            failures = (failures + 1).coerceAtMost(5)
            // Backoff doubles with each failure starting from 15 s: three failures give 15000 shl
            // 2 = 60 s, and capping the count at 5 keeps it at most 240 s.
            val backoff = (15_000L shl (failures - 1)).coerceAtMost(300_000L)
            nextCheck = now() + backoff
        } finally {
            refreshLock.unlock()
        }
    }

    fun connectionFailed(baseUrl: String) {
        if (baseUrl == current?.baseUrl) refresh(force = true)
    }
}
