/*
 * Shows metadata for file messages through `MessageMeta` with its default modifier, so no end
 * alignment is applied here.
 */
package com.telbenex.im.feature.chat.components

import androidx.compose.runtime.Composable
import com.telbenex.im.domain.model.Message

@Composable
internal fun FileMessageMeta(message: Message, isMe: Boolean) {
    MessageMeta(
        message = message,
        isMe = isMe
    )
}
