/*
 * Holds whether a member action is running and any message to show.
 */
package com.telbenex.im.feature.group

data class GroupMemberManageUiState(
    val operating: Boolean = false,
    val message: String? = null,
)
