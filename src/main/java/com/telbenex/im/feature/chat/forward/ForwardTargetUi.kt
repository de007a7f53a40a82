/*
 * Describes one user or group that a message can be forwarded to. Its derived key keeps a user and
 * a group that share id 5 apart, as u:5 and g:5.
 */
package com.telbenex.im.feature.chat.forward

data class ForwardTargetUi(
    val targetId: Long,
    val title: String,
    val avatar: String?,
    val isGroup: Boolean,
    val pinned: Boolean = false,
    val hasConversation: Boolean = false,
    val updatedAt: Long = 0,
    val accountStatusLabel: String? = null,
    val isSavedMessages: Boolean = false,
) {
    // Selection key: "g:<id>" for groups, "u:<id>" for users
    val key: String get() = "${if (isGroup) "g" else "u"}:$targetId"
}
