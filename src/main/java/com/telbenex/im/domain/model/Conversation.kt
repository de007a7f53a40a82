package com.telbenex.im.domain.model

/**
 * isGroup reads only type, so type 2 alone marks a group. Trailing fields default to null or zero
 * and may be omitted.
 */
data class Conversation(
    val convId: Long,
    val type: Int,
    val targetId: Long,
    val title: String,
    val avatar: String?,
    val lastMsg: String,
    val lastMsgType: String,
    val lastMsgAt: Long,
    val unread: Int,
    val pinned: Boolean,
    val mute: Boolean,
    val lastMsgStatus: String? = null,
    val lastFromUid: Long? = null,
    val burnSeconds: Int = 0,
    val accountStatusLabel: String? = null,
    val groupPreviewSender: String? = null,
) {
    /** 会话类型 2 表示群聊 */
    val isGroup: Boolean
        get() = type == 2

    /**
     * A row with no message yet (opened but never written to, or cleared) stays out of the lists
     * until a message arrives; a pinned one is kept.
     */
    val isHidden: Boolean
        get() = lastMsgAt <= 0L && lastMsg.isBlank() && !pinned
}
