/*
 * Describes one locally stored media item, whose durationMs defaults to zero.
 */
package com.telbenex.im.feature.chat

import android.net.Uri

internal data class LocalMediaAsset(
    val id: Long,
    val uri: Uri,
    val kind: ChatMediaKind,
    val dateAdded: Long,
    val durationMs: Long = 0L,
)
