/*
 * Wraps a pinned Message with its pin id, pin time, sender name and optional avatar.
 */
package com.telbenex.im.domain.model

data class PinnedMessage(
    val id: Long,
    val senderName: String,
    val pinnedAt: Long,
    val message: Message,
    val senderAvatar: String? = null,
)
