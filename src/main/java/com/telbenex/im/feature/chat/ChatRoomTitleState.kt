/*
 * Holds chat header data; every field has a default, so no argument is required.
 */
package com.telbenex.im.feature.chat

data class ChatRoomTitleState(
    val title: String = "聊天",
    val subtitle: String? = null,
    val muted: Boolean = false,
    val guest: Boolean = false,
    val groupNotice: String = "",
    val accountStatusLabel: String? = null,
    val groupMemberCount: Int? = null,
)
