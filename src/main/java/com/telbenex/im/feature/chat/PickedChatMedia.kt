/*
 * A picked media item: its Uri, its kind and a duration that defaults to zero.
 */
package com.telbenex.im.feature.chat

import android.net.Uri

data class PickedChatMedia(
    val uri: Uri,
    val kind: ChatMediaKind,
    val durationMs: Long = 0L,
)
