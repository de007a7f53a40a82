/*
 * Refreshes a group's info by delegating to refreshGroupInfo.
 */
package com.telbenex.im.data.repository

internal suspend fun GroupRepository.updateGroupInfoRefresh(groupId: Long) {
    refreshGroupInfo(groupId)
}
