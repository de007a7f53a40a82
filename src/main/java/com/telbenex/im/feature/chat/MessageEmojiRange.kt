/*
 * One emoji cluster: inclusive start, exclusive end, and its text.
 */
package com.telbenex.im.feature.chat

data class MessageEmojiRange(
    val start: Int,
    val end: Int,
    val value: String,
)
