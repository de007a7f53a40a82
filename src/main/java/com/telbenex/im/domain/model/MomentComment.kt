/*
 * Holds one comment on a moment; the nullable reply fields identify the user and comment it
 * answers.
 */
package com.telbenex.im.domain.model

data class MomentComment(
    val commentId: Long,
    val userId: Long,
    val name: String,
    val text: String,
    val replyToUserId: Long?,
    val replyToName: String?,
    val replyToCommentId: Long?,
)
