/*
 * Draws one chat bubble as a column with a colored, shaped background. Inside it, the header,
 * reply and forward section comes first, then the caller's `content`, then the metadata when it
 * applies. The top and metadata sections sit in `DisableSelection`, so text selection inside the
 * bubble takes in only the body. The `textLayout` flag does two things: it decides whether
 * metadata is drawn here, and it is passed down to size the reply quote.
 */
package com.telbenex.im.feature.chat.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.telbenex.im.domain.model.Message

@Composable
internal fun BubbleSurfaceContent(
    message: Message,
    isMe: Boolean,
    showMetadata: Boolean,
    maxBubbleWidth: Dp,
    bubbleColor: Color,
    bubbleShape: RoundedCornerShape,
    horizontalPadding: Dp,
    largeEmoji: Boolean,
    interactionEnabled: Boolean,
    textLayout: Boolean,
    onLongClick: () -> Unit,
    onReplyClick: (String) -> Unit,
    content: @Composable () -> Unit,
) {
    Column(
        modifier = Modifier
            .background(bubbleColor, bubbleShape)
            .padding(
                horizontal = horizontalPadding,
                vertical = if (largeEmoji && message.replyTo.isNullOrBlank()) 0.dp else 8.dp
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        DisableSelection {
            BubbleSurfaceTopContent(
                message = message,
                isMe = isMe,
                textLayout = textLayout,
                maxBubbleWidth = maxBubbleWidth,
                horizontalPadding = horizontalPadding,
                interactionEnabled = interactionEnabled,
                onLongClick = onLongClick,
                onReplyClick = onReplyClick
            )
        }

        content()

        // When `textLayout` is true, metadata is never drawn here, and `showMetadata` has no
        // effect.
        if (!textLayout && showMetadata) {
            DisableSelection {
                BubbleSurfaceMetaContent(
                    message = message,
                    isMe = isMe
                )
            }
        }
    }
}
