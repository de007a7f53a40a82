/*
 * Describes a new moment: only content is required, the rest default to empty lists, an empty
 * video and "public".
 */
package com.telbenex.im.core.network

data class MomentCreateRequest(
    val content: String,
    val images: List<String> = emptyList(),
    val video: String = "",
    val visibility: String = "public",
    val includeUserIds: List<Long> = emptyList(),
    val excludeUserIds: List<Long> = emptyList()
)
