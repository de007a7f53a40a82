/*
 * An immutable snapshot of the change-avatar screen, replaced whole through copy.
 */
package com.telbenex.im.feature.profile

import android.net.Uri

data class ChangeAvatarUiState(
    val previewUri: Uri? = null,
    val uploading: Boolean = false,
    val saved: Boolean = false,
    val message: String? = null
)
