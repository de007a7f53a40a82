/*
 * Describes one chat a message can be forwarded to, person or group.
 */
package com.telbenex.im.domain.model

data class ForwardTarget(
    val targetId: Long,
    val title: String,
    val avatar: String?,
    val isGroup: Boolean,
)
