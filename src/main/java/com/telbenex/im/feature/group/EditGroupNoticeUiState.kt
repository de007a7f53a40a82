/*
 * Screen state for editing a group notice: the text, its original, whether it can be edited, and
 * save progress.
 */
package com.telbenex.im.feature.group

data class EditGroupNoticeUiState(
    val notice: String = "",
    val originalNotice: String = "",
    val editable: Boolean = false,
    val saving: Boolean = false,
    val saved: Boolean = false,
    val error: String? = null
)
