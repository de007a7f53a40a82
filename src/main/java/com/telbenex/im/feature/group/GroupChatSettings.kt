package com.telbenex.im.feature.group

/**
 * 群聊的本地开关（置顶 / 免打扰），默认关闭。
 * 纯数据结构，便于单测。
 */
data class GroupChatSettings(
    val pinned: Boolean = false,
    val muted: Boolean = false,
)
