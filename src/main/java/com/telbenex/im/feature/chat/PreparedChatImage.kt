/*
 * Groups a local image file with its display name, MIME type, width and height.
 */
package com.telbenex.im.feature.chat

import java.io.File

data class PreparedChatImage(
    val file: File,
    val displayName: String,
    val mimeType: String,
    val width: Int,
    val height: Int
)
