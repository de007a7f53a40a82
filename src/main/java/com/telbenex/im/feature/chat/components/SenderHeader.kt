/*
 * Shows the sender's name above a message, and tapping or long-pressing it reports the sender's
 * id.
 */
package com.telbenex.im.feature.chat.components

import androidx.compose.runtime.Composable

internal class SenderHeader(
    private val senderName: String,
    private val interactionEnabled: Boolean,
    private val avatarClickable: Boolean,
    private val onAvatarClick: (Long) -> Unit,
    private val displayedSender: Long,
    private val onAvatarLongClick: (Long, String) -> Unit,
) {
    @Composable
    fun Content() {
        // A blank name falls back to a generated label. For example, a blank name with
        // displayedSender 42 shows "用户42".
        val headerName = senderName.ifBlank { "用户$displayedSender" }
        // The header is clickable only when both flags are true. A long press passes the displayed
        // name, including the fallback.
        SenderNameHeader(
            name = headerName,
            clickable = interactionEnabled && avatarClickable,
            onClick = { onAvatarClick(displayedSender) },
            onLongClick = { onAvatarLongClick(displayedSender, headerName) },
        )
    }
}
