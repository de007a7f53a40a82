/*
 * Draws the top of a bubble in a fixed order: the optional sender header, then the reply quote if
 * there is one, then the forward badge.
 */
package com.telbenex.im.feature.chat.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.telbenex.im.domain.model.Message
import com.telbenex.im.feature.chat.replyPreview

@Composable
internal fun BubbleSurfaceTopContent(
    message: Message,
    isMe: Boolean,
    textLayout: Boolean,
    maxBubbleWidth: Dp,
    horizontalPadding: Dp,
    interactionEnabled: Boolean,
    onLongClick: () -> Unit,
    onReplyClick: (String) -> Unit,
) {
    // If the local holds null, no header is drawn.
    LocalMessageSenderHeader.current?.invoke()

    message.replyPreview()?.let { reply ->
        ReplyQuote(
            reply = reply,
            isMe = isMe,
            bubbleWidth = if (textLayout) maxBubbleWidth - (horizontalPadding * 2) else 214.dp,
            enabled = interactionEnabled,
            onClick = onReplyClick,
            onLongClick = onLongClick
        )
    }

    ForwardBadge(message = message)
}
