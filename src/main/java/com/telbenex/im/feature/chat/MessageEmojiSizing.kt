/*
 * Font size, line height and large flag chosen from an emoji count.
 */
package com.telbenex.im.feature.chat

data class MessageEmojiSizing(
    val fontSize: Int,
    val lineHeight: Int,
    val large: Boolean,
)
