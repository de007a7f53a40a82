/*
 * Writes a fetched friend list and per-user account states into the local database, but only while
 * the refresh revision, user id and token still match the repository's current values.
 */
package com.telbenex.im.data.repository

import com.telbenex.im.data.local.TelbenexDatabase
import com.telbenex.im.data.local.entity.FriendEntity

internal suspend fun ApplyFriendRefresh(
    revision: Long,
    repository: ContactRepository,
    ownerId: Long,
    ownerToken: String?,
    database: TelbenexDatabase,
    items: List<FriendEntity>,
    accountUpdates: Map<Long, MemberAccountState>
) {
    // Skip the write if a newer refresh started or the session changed.
    if (revision != repository.friendRevision.get() ||
        ownerId != repository.sessionManager.uid ||
        ownerToken != repository.sessionManager.token
    ) return
    // Given the ids of all fetched items, called before upsertAll writes those same rows.
    database.friendDao().markMissingDeleted(ownerId, items.map { it.friendId })
    database.friendDao().upsertAll(items)
    // Account states are applied one user at a time after the friend rows, each scoped to ownerId.
    accountUpdates.forEach { (userId, state) ->
        database.syncAccountState(ownerId, userId, state)
    }
}
