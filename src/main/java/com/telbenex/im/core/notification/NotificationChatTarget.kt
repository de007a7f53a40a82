package com.telbenex.im.core.notification

import android.content.Intent

/** The chat a message notification opens, and that its reply and mark-read actions act on. */
data class NotificationChatTarget(
    val convId: Long,
    val targetId: Long,
    val isGroup: Boolean,
    val title: String,
)

/** Reads the chat extras TelbenexNotificationHelper puts on its launch and action intents. */
fun Intent.notificationChatTargetOrNull(): NotificationChatTarget? {
    if (!getBooleanExtra("open_chat", false)) return null
    val target = NotificationChatTarget(
        convId = getLongExtra("chat_conv_id", 0),
        targetId = getLongExtra("chat_target_id", 0),
        isGroup = getBooleanExtra("chat_is_group", false),
        title = getStringExtra("chat_title").orEmpty(),
    )
    return target.takeIf { it.convId > 0 && it.targetId > 0 }
}

/** The screen a non-chat notification opens, such as "new_friend". */
fun Intent.notificationDestinationOrNull(): String? =
    getStringExtra("open_destination")?.takeIf { it.isNotBlank() }
