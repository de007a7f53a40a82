/*
 * Holds a comment's text; both reply ids default to null when omitted.
 */
package com.telbenex.im.core.network

data class MomentCommentRequest(
    val text: String,
    val replyToUserId: Long? = null,
    val replyToCommentId: Long? = null
)
