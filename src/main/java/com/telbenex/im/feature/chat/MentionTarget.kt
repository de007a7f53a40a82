/*
 * Pairs a user id with the name shown for that mention.
 */
package com.telbenex.im.feature.chat

data class MentionTarget(
    val uid: Long,
    val name: String,
)
