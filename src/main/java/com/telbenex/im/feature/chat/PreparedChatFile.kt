/*
 * Groups a local file with its display name, MIME type and size.
 */
package com.telbenex.im.feature.chat

import java.io.File

data class PreparedChatFile(
    val file: File,
    val displayName: String,
    val mimeType: String,
    val size: Long
)
