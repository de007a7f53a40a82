/*
 * Wraps database flows so they rerun after a reload and log query errors instead of throwing them
 * to collectors.
 */
package com.telbenex.im.data.local

import com.telbenex.im.core.log.AppFileLogger
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.transformLatest

// Every reload bumps the version, which restarts all observed flows with a fresh query.
object LocalDatabaseObserver {
    private val reloadVersion = MutableStateFlow(0)

    fun notifyReloaded() {
        // Retrying compareAndSet keeps concurrent calls from losing an increment, so two callers
        // reading 3 end at 5.
        while (true) {
            val current = reloadVersion.value
            if (reloadVersion.compareAndSet(current, current + 1)) break
        }
    }

    fun <T> observe(block: () -> Flow<T>): Flow<T> =
        reloadVersion.transformLatest {
            // The StateFlow emits its current version at once, so the first query runs on
            // subscription. A new version cancels the running query and calls block again. catch
            // ends only the current round.
            emitAll(flow { emitAll(block()) }.catch { error -> AppFileLogger.w("Database", "local observation stopped", error) })
        }
}
