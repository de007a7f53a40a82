/*
 * One mention span, with a user id only when exactly one positive id matched.
 */
package com.telbenex.im.feature.chat

data class MessageMentionRange(
    val start: Int,
    val end: Int,
    val userId: Long?,
)
