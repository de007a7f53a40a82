/*
 * Pixel dimensions and duration of media, zero when unreadable.
 */
package com.telbenex.im.feature.chat

data class ChatMediaMetadata(
    val width: Int = 0,
    val height: Int = 0,
    val durationMs: Long = 0
)
