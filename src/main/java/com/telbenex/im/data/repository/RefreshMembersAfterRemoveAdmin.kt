/*
 * After an admin is removed, reloads the group's members through refreshMembers.
 */
package com.telbenex.im.data.repository

suspend fun GroupRepository.refreshMembersAfterRemoveAdmin(groupId: Long) {
    refreshMembers(groupId)
}
