/*
 * Holds the chosen member ids, progress, completion and an optional message for member removal.
 */
package com.telbenex.im.feature.group

data class RemoveGroupMembersUiState(
    val selectedIds: Set<Long> = emptySet(),
    val removing: Boolean = false,
    val removed: Boolean = false,
    val message: String? = null
)
