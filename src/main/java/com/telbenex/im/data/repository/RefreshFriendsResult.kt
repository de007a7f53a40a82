/*
 * Runs a friend refresh while holding friendSyncMutex, so concurrent refreshes execute one at a
 * time.
 */
package com.telbenex.im.data.repository

import kotlinx.coroutines.sync.withLock

internal suspend fun ContactRepository.refreshFriendsResult(
    owner: Long,
    token: String?,
    revision: Long
): Boolean = friendSyncMutex.withLock {
    refreshFriendsLocked(owner, token, revision)
}
