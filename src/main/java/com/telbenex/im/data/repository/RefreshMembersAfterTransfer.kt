/*
 * After an ownership transfer, reloads the group's members through refreshMembers.
 */
package com.telbenex.im.data.repository

suspend fun GroupRepository.refreshMembersAfterTransfer(groupId: Long) {
    refreshMembers(groupId)
}
