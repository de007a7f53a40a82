/*
 * Immutable value snapshot of a feed post with its author, media, visibility, like state and
 * comments.
 */
package com.telbenex.im.domain.model

data class Moment(
    val id: Long,
    val userId: Long,
    val name: String,
    val avatarUrl: String?,
    val content: String,
    val timeMs: Long,
    val visibility: String,
    val images: List<String>,
    val video: String?,
    val likedByMe: Boolean,
    val likeCount: Int,
    val likeUsers: List<MomentLikeUser>,
    val comments: List<MomentComment>
)
