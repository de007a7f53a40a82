/*
 * Holds a moment draft's text, image or video URIs, audience settings and publish status,
 * defaulting to an empty public draft.
 */
package com.telbenex.im.feature.moments

import android.net.Uri

/**
 * Properties are read-only, so changes produce a new instance through the generated copy function.
 */
data class MomentPublishUiState(
    val content: String = "",
    val imageUris: List<Uri> = emptyList(),
    val videoUri: Uri? = null,
    val visibility: String = "public",
    val includeUserIds: Set<Long> = emptySet(),
    val excludeUserIds: Set<Long> = emptySet(),
    val publishing: Boolean = false,
    val published: Boolean = false,
    val message: String? = null,
)
