package com.telbenex.im.feature.chat

/**
 * 发送者的名称与可选头像。
 */
internal data class SenderInfo(val name: String, val avatar: String?)
