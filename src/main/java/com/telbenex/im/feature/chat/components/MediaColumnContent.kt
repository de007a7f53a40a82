/*
 * Stacks a media message's parts from top to bottom: an optional sender header, the reply quote,
 * the forward badge, the caller's content, and then the meta line. The column gets the incoming
 * bubble background and padding only when a sender header is present. Otherwise the media is drawn
 * without a bubble. Horizontal alignment follows isMe.
 */
package com.telbenex.im.feature.chat.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.telbenex.im.domain.model.Message
import com.telbenex.im.feature.chat.replyPreview
import com.telbenex.im.ui.theme.LocalChatPalette

internal class MediaColumnContent(
    private val senderHeader: (@Composable () -> Unit)?,
    private val isMe: Boolean,
    private val message: Message,
    private val content: @Composable () -> Unit,
    private val showMeta: Boolean,
    private val mediaWidth: Dp?,
    private val interactionEnabled: Boolean,
    private val onReplyClick: (String) -> Unit,
    private val longClick: () -> Unit,
) {
    @Composable
    fun Content() {
        Column(
            modifier = if (senderHeader != null) {
                Modifier
                    .background(LocalChatPalette.current.incoming, messageBubbleShape(isMe))
                    .padding(horizontal = 12.dp, vertical = 8.dp)
            } else {
                Modifier
            },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = if (isMe) Alignment.End else Alignment.Start,
        ) {
            // DisableSelection keeps the sender name out of any surrounding text selection.
            DisableSelection {
                senderHeader?.invoke()
            }
            message.replyPreview()?.let {
                // The quote width falls back to 178.dp when mediaWidth is null. longClick is
                // passed through, so a long press on the quote acts on the whole message.
                ReplyQuote(it, isMe, mediaWidth ?: 178.dp, interactionEnabled, onReplyClick, longClick)
            }
            ForwardBadge(message)
            content()
            if (showMeta) {
                Spacer(Modifier.height(3.dp))
                // Meta is aligned End whether or not the message is the user's own.
                MessageMeta(message, isMe, Modifier.align(Alignment.End))
            }
        }
    }
}
