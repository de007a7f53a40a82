/*
 * Holds download progress, a completion flag and the saved file path.
 */
package com.telbenex.im.feature.chat

internal data class FileDownloadUiState(
    val progress: Float? = null,
    val completed: Boolean = false,
    val localPath: String? = null
)
