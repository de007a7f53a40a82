/*
 * Tabs for choosing forward targets, each with a Chinese display label.
 */
package com.telbenex.im.feature.chat.forward

enum class ForwardTargetTab(
    val label: String
) {
    Recent("最近"),
    Friends("好友"),
    Groups("群聊")
}
