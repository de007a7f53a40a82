/*
 * Runs the refresh callback only while the repository's session still matches the captured owner
 * id and token.
 */
package com.telbenex.im.data.repository

import java.util.concurrent.CancellationException

private suspend fun batchSessionGuard(
    owner: Long,
    repository: GroupRepository,
    token: String,
    refresh: suspend () -> Unit
) {
    // A mismatch throws CancellationException, so a stale session's refresh is skipped as
    // cancellation rather than failure.
    if (owner != repository.sessionManager.uid || token != repository.sessionManager.token) {
        throw CancellationException("Session changed")
    }
    refresh()
}
