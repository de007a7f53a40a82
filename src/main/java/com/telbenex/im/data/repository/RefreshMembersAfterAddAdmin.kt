/*
 * Forwards the group id unchanged to repository.refreshMembers, with no other logic.
 */
package com.telbenex.im.data.repository

internal suspend fun refreshMembersAfterAddAdmin(repository: GroupRepository, groupId: Long) {
    repository.refreshMembers(groupId)
}
