/*
 * Flushes locally saved read receipts, but first cancels with "Session changed" if the session's
 * uid or token no longer match the caller's.
 */
package com.telbenex.im.core.di

import java.util.concurrent.CancellationException

/** 补发本地保存的已读回执。 */
internal suspend fun flushPendingReadsFor(owner: Long, token: String) {
    if (owner != AppContainer.sessionManager.uid || token != AppContainer.sessionManager.token) {
        throw CancellationException("Session changed")
    }
    AppContainer.chatFeatures.flushPendingReads()
}
