/*
 * Immutable snapshot of the invite screen's selection and request progress.
 */
package com.telbenex.im.feature.group

data class InviteGroupMembersUiState(
    val selectedIds: Set<Long> = emptySet(),
    val inviting: Boolean = false,
    val invited: Boolean = false,
    val message: String? = null,
)
