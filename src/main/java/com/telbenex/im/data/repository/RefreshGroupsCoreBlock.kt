/*
 * Writes a fetched group list to the database, but only if the group revision and the session are
 * unchanged since the fetch began.
 */
package com.telbenex.im.data.repository

import com.telbenex.im.data.local.TelbenexDatabase
import com.telbenex.im.data.local.entity.GroupEntity

import java.util.concurrent.CancellationException

internal suspend fun GroupRepository.refreshGroupsCoreBlock(
    revision: Long,
    owner: Long,
    token: String?,
    db: TelbenexDatabase,
    groups: List<GroupEntity>
) {
    // Either mismatch throws CancellationException before any write.
    if (revision != groupRevision.get()) throw CancellationException("Group state changed")
    if (owner != sessionManager.uid || token != sessionManager.token) throw CancellationException("Session changed")
    // Groups whose ids are not in the fetched list are marked deleted first, then the fetched rows
    // are upserted.
    db.groupDao().markMissingGroupsDeleted(groups.map { it.groupId })
    db.groupDao().upsertAll(groups)
}
