/*
 * Delegates to repository.refreshGroups, reloading all groups with no arguments.
 */
package com.telbenex.im.data.repository

internal suspend fun refreshGroupsAfterCreate(repository: GroupRepository) {
    repository.refreshGroups()
}
