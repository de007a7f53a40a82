/*
 * Immutable snapshot of the group avatar screen, including pending preview, upload progress, save
 * result and a one-shot message.
 */
package com.telbenex.im.feature.group

import android.net.Uri

data class ChangeGroupAvatarUiState(
    val currentAvatar: String? = null,
    val groupName: String = "",
    val isManager: Boolean = false,
    val previewUri: Uri? = null,
    val uploading: Boolean = false,
    val saved: Boolean = false,
    val message: String? = null
)
