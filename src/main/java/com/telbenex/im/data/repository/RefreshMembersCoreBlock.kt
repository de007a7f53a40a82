/*
 * Replaces a group's stored members with a fetched list and syncs each member's account state,
 * stopping if the group revision or the session changed.
 */
package com.telbenex.im.data.repository

import com.telbenex.im.data.local.TelbenexDatabase
import com.telbenex.im.data.local.entity.GroupMemberEntity

import java.util.concurrent.CancellationException

internal suspend fun GroupRepository.refreshMembersCoreBlock(
    revision: Long,
    ownerId: Long,
    ownerToken: String?,
    db: TelbenexDatabase,
    groupId: Long,
    members: List<GroupMemberEntity>,
    accountUpdates: Map<Long, MemberAccountState>
) {
    // Both checks throw CancellationException before any write, so a stale fetch leaves the
    // database untouched.
    if (revision != groupRevision.get()) throw CancellationException("Group state changed")
    if (ownerId != sessionManager.uid || ownerToken != sessionManager.token) throw CancellationException("Session changed")
    val dao = db.groupDao()
    // Every member row of the group is marked deleted first, and the upsert then writes back only
    // the fetched members.
    dao.markMembersDeleted(groupId)
    dao.upsertMembers(members)
    // Each update is synced under ownerId; an empty map syncs nothing.
    accountUpdates.forEach { (id, account) -> db.syncAccountState(ownerId, id, account) }
}
