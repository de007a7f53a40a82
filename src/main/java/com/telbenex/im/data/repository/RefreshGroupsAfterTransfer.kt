/*
 * After an ownership transfer, reloads the whole group list through refreshGroups.
 */
package com.telbenex.im.data.repository

suspend fun GroupRepository.refreshGroupsAfterTransfer() {
    refreshGroups()
}
