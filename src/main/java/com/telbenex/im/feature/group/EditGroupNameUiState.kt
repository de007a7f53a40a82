/*
 * Form state for renaming a group, keeping the original name beside the edited one.
 */
package com.telbenex.im.feature.group

data class EditGroupNameUiState(
    val name: String = "",
    val originalName: String = "",
    val saving: Boolean = false,
    val saved: Boolean = false,
    val error: String? = null
)
