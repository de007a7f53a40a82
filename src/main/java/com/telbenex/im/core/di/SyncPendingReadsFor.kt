/*
 * Runs the pending-read flush through pendingReadSync, keyed by "owner:token". Cancellation
 * propagates, and other failures are only logged.
 */
package com.telbenex.im.core.di

import com.telbenex.im.core.log.AppFileLogger

import java.util.concurrent.CancellationException

internal suspend fun syncPendingReadsFor(owner: Long, token: String) {
    try {
        AppContainer.pendingReadSync.run("$owner:$token") { flushPendingReadsFor(owner, token) }
    } catch (e: CancellationException) {
        // This catch comes first because the Exception branch below would otherwise swallow the
        // cancellation.
        throw e
    } catch (e: Exception) {
        AppFileLogger.w("PendingRead", "已读已在本地保存，将在重连或回到前台后补同步", e)
    }
}
