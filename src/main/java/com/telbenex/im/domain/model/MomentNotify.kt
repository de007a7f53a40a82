/*
 * Carries one notification about a moment: who acted and when, the action, any comment text, a
 * preview of the moment, and its read state.
 */
package com.telbenex.im.domain.model

data class MomentNotify(
    val id: Long,
    val momentId: Long,
    val type: String,
    val fromUid: Long,
    val fromName: String,
    val fromAvatar: String?,
    val timeMs: Long,
    val action: String,
    val commentText: String?,
    val momentPreview: String,
    val commentId: Long? = null,
    val isRead: Boolean,
)
