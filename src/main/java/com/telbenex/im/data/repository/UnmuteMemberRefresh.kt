/*
 * Refreshes a group's members by delegating to refreshMembers.
 */
package com.telbenex.im.data.repository

internal suspend fun GroupRepository.unmuteMemberRefresh(groupId: Long) {
    refreshMembers(groupId)
}
