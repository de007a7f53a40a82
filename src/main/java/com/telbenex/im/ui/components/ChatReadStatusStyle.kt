/*
 * Maps message status strings to accessibility labels and holds the read-check tint.
 */
package com.telbenex.im.ui.components

import androidx.compose.ui.graphics.Color

object ChatReadStatusStyle {
    private val ReadReceiptColor = Color(0xFF2A9EF1)
    val readReceiptColor: Color
        get() = ReadReceiptColor

    /**
     * Null means no status indicator is shown.
     */
    fun description(status: String?): String? = when (status) {
        "read" -> "已读"
        "sent", "delivered", "received" -> "已发送，未读"
        "sending" -> "发送中"
        "failed" -> "发送失败"
        else -> null
    }
}
