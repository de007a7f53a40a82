/*
 * Passes the group id straight to repository.refreshGroupInfo, nothing else.
 */
package com.telbenex.im.data.repository

internal suspend fun refreshGroupInfoAfterKick(repository: GroupRepository, groupId: Long) {
    repository.refreshGroupInfo(groupId)
}
