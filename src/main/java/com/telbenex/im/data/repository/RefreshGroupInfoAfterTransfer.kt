/*
 * After an ownership transfer, re-syncs the group's stored info through refreshGroupInfo.
 */
package com.telbenex.im.data.repository

suspend fun GroupRepository.refreshGroupInfoAfterTransfer(groupId: Long) {
    // 转让群主后同步本地群信息
    refreshGroupInfo(groupId)
}
