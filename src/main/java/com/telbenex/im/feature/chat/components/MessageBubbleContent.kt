/*
 * Builds one chat message row and lays it out mirrored by isMe. Incoming rows run tick, avatar,
 * bubble, burn chip; outgoing rows run burn chip, bubble, avatar, tick. The bubble composable is
 * chosen from msgType, and call records and text share the fallback branch. Selection mode takes
 * over input: the whole row becomes clickable, the avatar stops reacting, and gestures on the
 * bubble wrapper are dropped. Each callback is passed unchanged to the chosen bubble.
 */
package com.telbenex.im.feature.chat.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import com.telbenex.im.domain.model.Message
import com.telbenex.im.feature.chat.MessageSelectTick
import com.telbenex.im.feature.chat.messageJumpHighlight
import com.telbenex.im.feature.chat.messageSelectionBackground

internal class MessageBubbleContent(
  private val modifier: Modifier,
  private val jumpHighlighted: Boolean,
  private val selected: Boolean,
  private val selectionMode: Boolean,
  private val onClick: (Message) -> Unit,
  private val message: Message,
  private val isMe: Boolean,
  private val senderAvatar: String?,
  private val senderName: String?,
  private val displayedSender: Long,
  private val senderIsGuest: Boolean,
  private val avatarClickable: Boolean,
  private val onAvatarClick: (Long) -> Unit,
  private val onAvatarLongClick: (Long, String) -> Unit,
  private val burnLeft: Int,
  private val isTextBubble: Boolean,
  private val contentLongClick: (Message) -> Unit,
  private val onBubbleBoundsChanged: ((Rect) -> Unit)?,
  private val interactionEnabled: Boolean,
  private val onReplyClick: (String) -> Unit,
  private val playingVoiceMsgId: String?,
  private val preparingVoiceMsgId: String?,
  private val fileDownloadProgress: Float?,
  private val fileDownloaded: Boolean,
  private val onLinkClick: (String) -> Unit,
  private val mentionNames: Map<Long, String>,
  private val onMentionClick: (Long) -> Unit,
) {
  @Composable
  operator fun invoke() {
    // Two things apply only in selection mode. The selection background appears only when selected
    // is also true. The clickable modifier is added only here, so a tap anywhere in the row
    // reports onClick(message).
    Row(
      modifier.fillMaxWidth().padding(vertical = 6.dp).messageJumpHighlight(jumpHighlighted)
        .then(messageSelectionBackground(selected && selectionMode))
        .then(if(selectionMode) Modifier.clickable { onClick(message) } else Modifier),
      horizontalArrangement = if(isMe) Arrangement.End else Arrangement.Start,
      verticalAlignment = Alignment.Top,
    ) {
      // The tick sits at the start for incoming messages and at the end for outgoing ones, so it
      // stays on the outer edge.
      if(selectionMode && !isMe) {
        MessageSelectTick(selected, Modifier.padding(start = 2.dp, top = 8.dp), { onClick(message) })
      }
      if(!isMe) {
        // The avatar reacts only outside selection mode and only when avatarClickable is true.
        MessageAvatar(senderAvatar, senderName, displayedSender, senderIsGuest,
            !selectionMode && avatarClickable, onAvatarClick, onAvatarLongClick)
        Spacer(Modifier.width(8.dp))
      }
      Row(
        Modifier.weight(1f, fill = false),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        if(isMe) {
          BurnChip(burnLeft)
        }
        // Only these three types count as media; "file" and "voice" do not.
        val isMedia = message.msgType == "image" || message.msgType == "video" ||
            message.msgType == "sticker"
        // Media and text bubbles handle taps and long presses themselves.
        val gestureModifier: Modifier =
          if(selectionMode) Modifier
          else if(!isMedia && !isTextBubble) Modifier.messageBubbleGestures(
              onClick = { onClick(message) },
              onLongClick = { contentLongClick(message) })
          else Modifier
        Column(
          Modifier.weight(1f, fill = false),
          horizontalAlignment = if(isMe) Alignment.End else Alignment.Start,
        ) {
          // The property is copied to a local so the null check decides the branch and the lambda
          // calls a non-null function.
          val onBounds = onBubbleBoundsChanged
          val boundsModifier: Modifier =
            if(onBounds != null) Modifier.onGloballyPositioned { onBounds(it.boundsInWindow()) }
            else Modifier
          Box(gestureModifier.then(boundsModifier)) {
            when(message.msgType) {
              "sticker" -> {
                StickerMessageBubble(message, isMe, burnLeft, interactionEnabled,
                    onClick, contentLongClick, onReplyClick)
              }

              "file" -> {
                FileMessageBubble(message, isMe, burnLeft, interactionEnabled,
                    fileDownloadProgress, fileDownloaded,
                    onClick, contentLongClick, onReplyClick)
              }

              "image" -> {
                ImageMessageBubble(message, isMe, burnLeft, interactionEnabled,
                    onClick, contentLongClick, onReplyClick)
              }

              "video" -> {
                VideoMessageBubble(message, isMe, burnLeft, interactionEnabled,
                    onClick, contentLongClick, onReplyClick)
              }

              "voice" -> {
                // Each flag is true only when the stored id equals this message's identity.
                VoiceMessageBubble(message, isMe, burnLeft,
                    playingVoiceMsgId == message.identity,
                    preparingVoiceMsgId == message.identity, interactionEnabled,
                    onClick, contentLongClick, onReplyClick)
              }

              else -> {
                // Any msgType not matched above, including unknown ones, falls here. It becomes a
                // text bubble unless isCallRecordMessage says otherwise.
                if(isCallRecordMessage(message)) {
                  CallRecordMessageBubble(message, isMe, interactionEnabled,
                      onClick, contentLongClick, onReplyClick)
                }
                else {
                  TextMessageBubble(message, isMe, interactionEnabled,
                      onClick, contentLongClick, onReplyClick,
                      onLinkClick, mentionNames, onMentionClick)
                }
              }
            }
          }
        }
        if(!isMe) {
          BurnChip(burnLeft)
        }
      }
      if(isMe) {
        Spacer(Modifier.width(8.dp))
        // No guest flag is passed for outgoing messages, so MessageAvatar's default for that
        // parameter applies.
        MessageAvatar(senderAvatar, senderName, displayedSender,
            clickable = !selectionMode && avatarClickable,
            onClick = onAvatarClick, onLongClick = onAvatarLongClick)
      }
      if(selectionMode && isMe) {
        MessageSelectTick(selected, Modifier.padding(start = 6.dp, top = 8.dp), { onClick(message) })
      }
    }
  }
}
