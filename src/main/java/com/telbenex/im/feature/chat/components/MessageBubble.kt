/*
 * Renders one chat message as a row. System types become a centred caption, and every other type
 * is handed to MessageBubbleContent with the avatar, header, burn countdown and gesture callbacks.
 * The sender header reaches the inner bubbles through the LocalMessageSenderHeader composition
 * local rather than a parameter, so MediaFrame reads it at its own level. The per-type bubbles
 * share messageBubbleShape, MessageMeta and the messageBubbleGestures modifier. They read the JSON
 * payload on demand through payloadObject, which gives null for a malformed payload. Upload
 * progress, burn seconds and file-size labels are all derived from the payload and the clock at
 * draw time.
 */
package com.telbenex.im.feature.chat.components

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.google.gson.JsonObject
import com.telbenex.im.core.message.SystemMessageFormatter
import com.telbenex.im.domain.model.Message
import com.telbenex.im.feature.chat.ReplyPreview
import com.telbenex.im.feature.chat.ReplyPreviewBody
import com.telbenex.im.feature.chat.chatMessageLinks
import com.telbenex.im.feature.chat.contentText
import com.telbenex.im.feature.chat.countPureMessageEmoji
import com.telbenex.im.feature.chat.emojiAnnotatedContent
import com.telbenex.im.feature.chat.emojiInlineContent
import com.telbenex.im.feature.chat.fileName
import com.telbenex.im.feature.chat.fileSize
import com.telbenex.im.feature.chat.imageModel
import com.telbenex.im.feature.chat.mediaUrl
import com.telbenex.im.feature.chat.messageEmojiSizing
import com.telbenex.im.feature.chat.rememberMessageAnnotatedText
import com.telbenex.im.feature.chat.voiceDurationSeconds
import com.telbenex.im.ui.components.TelbenexAvatar
import com.telbenex.im.ui.theme.LocalChatPalette
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay

/** The swipe/short-cut actions a bubble offers besides tap and long press. */
enum class MessageBubbleAction { REPLY, MENTION }

/** The sender line drawn at the top of an incoming bubble in groups and saved chats. */
internal val LocalMessageSenderHeader = compositionLocalOf<(@Composable () -> Unit)?> { null }

/**
 * One message row of the chat, the pinned browser and the saved chat: system notices are a
 * centred line, every other type goes to its bubble through MessageBubbleContent.
 */
@Composable
fun MessageBubble(
    message: Message,
    currentUid: Long,
    senderAvatar: String?,
    senderName: String?,
    modifier: Modifier = Modifier,
    showSender: Boolean = false,
    selectionMode: Boolean = false,
    selected: Boolean = false,
    highlighted: Boolean = false,
    interactionsEnabled: Boolean = true,
    onClick: (Message) -> Unit = {},
    onLongPress: (Message) -> Unit = {},
    onOpenSenderProfile: (Long) -> Unit = {},
    onReplyAction: (Message, MessageBubbleAction) -> Unit = { _, _ -> },
    onJumpToReply: (String) -> Unit = {},
    playingVoiceMsgId: String? = null,
    preparingVoiceMsgId: String? = null,
    fileDownloadProgress: Float? = null,
    fileDownloadCompleted: Boolean = false,
    onOpenUrl: (String) -> Unit = {},
    mentionResolver: Map<Long, String> = emptyMap(),
    onOpenForwardUser: (Long) -> Unit = {},
    savedForwardUid: Long? = null,
    guestMode: Boolean = false,
    burnDeadline: Long? = null,
    onBubbleBoundsChanged: ((Rect) -> Unit)? = null,
) {
    // Both system types return early, so no avatar, header, burn timer or gesture handler is set
    // up for them.
    if (message.msgType == "system" || message.msgType == "system_global") {
        SystemMessageBubble(message, modifier)
        return
    }
    // A message counts as the user's own only when the sender matches and it is not a saved
    // forward. In the saved chat every message is laid out as incoming, even one the user wrote.
    val isMe = message.fromUid == currentUid && savedForwardUid == null
    // Saved messages show the original sender; the forward uid opens that user.
    val displayedSender = savedForwardUid ?: message.fromUid
    // With a null deadline this returns 0, and BurnChip then draws nothing.
    val burnLeft = rememberBurnLeft(burnDeadline)
    // The header exists only when the caller asks for sender names and the message is someone
    // else's. Otherwise null is provided.
    val header: (@Composable () -> Unit)? = if (showSender && !isMe) {
        {
            // Long-pressing the name asks for a mention. The message is copied with fromUid
            // replaced by the uid SenderHeader reports, so the mention names the shown sender
            // rather than the stored one.
            SenderHeader(
                senderName.orEmpty(), interactionsEnabled, !guestMode,
                if (savedForwardUid != null) onOpenForwardUser else onOpenSenderProfile,
                displayedSender,
            ) { uid, _ -> onReplyAction(message.copy(fromUid = uid), MessageBubbleAction.MENTION) }.Content()
        }
    } else {
        null
    }
    // Providing the header as a composition local lets each inner bubble place it inside its own
    // frame. Providing null clears any header left by an enclosing provider.
    CompositionLocalProvider(LocalMessageSenderHeader provides header) {
        // MessageBubbleContent is constructed and then invoked by the trailing (). Long press is
        // gated by interactionsEnabled, while the avatar is also inert in guest mode. Avatar long
        // press always requests a mention of this message's sender.
        MessageBubbleContent(
            modifier = modifier,
            jumpHighlighted = highlighted,
            selected = selected,
            selectionMode = selectionMode,
            onClick = onClick,
            message = message,
            isMe = isMe,
            senderAvatar = senderAvatar,
            senderName = senderName,
            displayedSender = displayedSender,
            senderIsGuest = guestMode && !isMe,
            avatarClickable = interactionsEnabled && !guestMode,
            onAvatarClick = if (savedForwardUid != null) onOpenForwardUser else onOpenSenderProfile,
            onAvatarLongClick = { _, _ -> onReplyAction(message, MessageBubbleAction.MENTION) },
            burnLeft = burnLeft,
            isTextBubble = message.msgType == "text",
            contentLongClick = { if (interactionsEnabled) onLongPress(it) },
            onBubbleBoundsChanged = onBubbleBoundsChanged,
            interactionEnabled = interactionsEnabled,
            onReplyClick = onJumpToReply,
            playingVoiceMsgId = playingVoiceMsgId,
            preparingVoiceMsgId = preparingVoiceMsgId,
            fileDownloadProgress = fileDownloadProgress,
            fileDownloaded = fileDownloadCompleted,
            onLinkClick = onOpenUrl,
            mentionNames = mentionResolver,
            onMentionClick = onOpenSenderProfile,
        )()
    }
}

/** Seconds left until a started burn deletes the message; 0 when none runs. */
@Composable
private fun rememberBurnLeft(deadline: Long?): Int {
    // now is refreshed only by the ticking loop below, one second at a time, so the countdown
    // moves in whole-second steps.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on deadline, so a new or cleared deadline cancels the running loop and starts a fresh
    // one.
    LaunchedEffect(deadline) {
        // The loop stops once the clock reaches the deadline, or at once when there is none, so no
        // timer runs after the burn is due.
        while (deadline != null && now < deadline) {
            delay(1_000L)
            now = System.currentTimeMillis()
        }
    }
    // Rounds up to whole seconds. With 1500 ms left, (1500 + 999) / 1000 = 2, so the chip shows 2s
    // until 1000 ms or less remain. A deadline already passed gives a negative value, which is
    // clamped to 0.
    return if (deadline == null) 0 else ((deadline - now + 999L) / 1_000L).toInt().coerceAtLeast(0)
}

/**
 * Small flame chip showing the remaining seconds, such as "12s". Nothing is drawn for zero or
 * less, which is what rememberBurnLeft returns when no burn runs.
 */
@Composable
internal fun BurnChip(burnLeft: Int) {
    if (burnLeft <= 0) return
    Row(
        Modifier.clip(RoundedCornerShape(8.dp)).background(Color(0x1FFF5722)).padding(horizontal = 4.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.LocalFireDepartment, contentDescription = "阅后即焚", tint = Color(0xFFFF5722), modifier = Modifier.size(12.dp))
        Text("${burnLeft}s", fontSize = 10.sp, color = Color(0xFFFF5722))
    }
}

/**
 * A 40dp rounded avatar. When clickable, a tap passes the uid and a long press passes the uid with
 * the shown label.
 */
@Composable
internal fun MessageAvatar(
    avatar: String?,
    name: String?,
    uid: Long,
    isGuest: Boolean = false,
    clickable: Boolean,
    onClick: (Long) -> Unit,
    onLongClick: (Long, String) -> Unit,
) {
    // A missing or blank name falls back to "用户" followed by the uid, so uid 42 becomes 用户42. The
    // same label goes to the long-press callback.
    val label = name.orEmpty().ifBlank { "用户$uid" }
    TelbenexAvatar(
        avatarUrl = avatar,
        title = label,
        isGuest = isGuest,
        modifier = Modifier.size(40.dp).clip(RoundedCornerShape(8.dp))
            .then(if (clickable) Modifier.combinedClickable(onLongClick = { onLongClick(uid, label) }) { onClick(uid) } else Modifier),
    )
}

/**
 * A one-line sender name in the accent colour, ellipsized when too long. Gestures are attached
 * only when clickable.
 */
@Composable
internal fun SenderNameHeader(name: String, clickable: Boolean, onClick: () -> Unit, onLongClick: () -> Unit) {
    Text(
        name,
        style = MaterialTheme.typography.labelMedium,
        color = LocalChatPalette.current.accent,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier.padding(bottom = 2.dp)
            .then(if (clickable) Modifier.combinedClickable(onLongClick = onLongClick, onClick = onClick) else Modifier),
    )
}

/**
 * RoundedCornerShape takes top-start, top-end, bottom-end and bottom-start. Own bubbles get a
 * sharp 2dp top-end corner and others a sharp top-start corner, so each bubble points toward its
 * side.
 */
internal fun messageBubbleShape(isMe: Boolean) =
    if (isMe) RoundedCornerShape(12.dp, 2.dp, 12.dp, 12.dp) else RoundedCornerShape(2.dp, 12.dp, 12.dp, 12.dp)

/** Time, edited mark and, for own messages, the send state. */
@Composable
internal fun MessageMeta(message: Message, isMe: Boolean, modifier: Modifier = Modifier) {
    val caption = LocalChatPalette.current.caption
    Row(modifier, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(3.dp)) {
        // An editedAt of 0 or less means the message was never edited.
        if (message.editedAt > 0L) Text("已编辑", fontSize = 10.sp, color = caption)
        // A formatter is built on each composition. It renders the millisecond timestamp as
        // 24-hour hours and minutes in the device locale.
        Text(SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(message.timestamp)), fontSize = 10.sp, color = caption)
        if (isMe) {
            // The send state is shown only for own messages. Sending and uploading share a clock
            // icon, failure gets a red icon and read gets a text mark. Any other status, including
            // an unknown one, gets a single tick.
            when (message.status) {
                "sending", "uploading" -> Icon(Icons.Filled.Schedule, "发送中", tint = caption, modifier = Modifier.size(11.dp))
                "failed" -> Icon(Icons.Filled.ErrorOutline, "发送失败", tint = Color(0xFFD9363E), modifier = Modifier.size(11.dp))
                "read" -> Text("已读", fontSize = 10.sp, color = caption)
                else -> Text("✓", fontSize = 10.sp, color = caption)
            }
        }
    }
}

/**
 * A tinted quote of the replied-to message, capped at the bubble width. When enabled, a tap passes
 * the quoted msgId to onClick and a long press goes to onLongClick.
 */
@Composable
internal fun ReplyQuote(
    reply: ReplyPreview,
    isMe: Boolean,
    bubbleWidth: Dp,
    enabled: Boolean,
    onClick: (String) -> Unit,
    onLongClick: () -> Unit,
) {
    // The 4dp bottom padding comes before the clip, so that gap stays outside the tint. The
    // clickable comes before the inner 6dp padding, so the padded area is tappable. Own bubbles
    // use a stronger tint (0.12 against 0.08).
    Row(
        Modifier
            .widthIn(max = bubbleWidth)
            .padding(bottom = 4.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(LocalChatPalette.current.accent.copy(alpha = if (isMe) 0.12f else 0.08f))
            .then(if (enabled) Modifier.combinedClickable(onLongClick = onLongClick) { onClick(reply.msgId) } else Modifier)
            .padding(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ReplyPreviewBody(reply, circleSize = 28.dp)
    }
}

/** "转发自 …" above a message forwarded from another chat. */
@Composable
internal fun ForwardBadge(message: Message) {
    // Parsed once per payload string. A parse or type error, or a missing forward or fromName,
    // gives null, and the badge is then hidden.
    val from = remember(message.payload) {
        runCatching { message.payloadObject()?.getAsJsonObject("forward")?.get("fromName")?.asString }.getOrNull()
    }
    if (from.isNullOrBlank()) return
    Text("转发自 $from", style = MaterialTheme.typography.labelSmall, color = LocalChatPalette.current.caption, modifier = Modifier.padding(bottom = 2.dp))
}

/**
 * Only these three exact msgType values count as call records.
 */
internal fun isCallRecordMessage(message: Message): Boolean =
    message.msgType in setOf("voice_call", "video_call", "call")

/**
 * The dp size at which an image bubble is drawn, as computed in ImageMessageBubble.
 */
internal data class BubbleImageSize(val width: Dp, val height: Dp)

/** Media bubbles: the frame takes the gestures and lays out header, quote, content and meta. */
@Composable
internal fun MediaFrame(
    message: Message,
    isMe: Boolean,
    burnLeft: Int,
    showMeta: Boolean,
    interactionEnabled: Boolean,
    onClick: (Message) -> Unit,
    onLongClick: (Message) -> Unit,
    onReplyClick: (String) -> Unit,
    content: @Composable () -> Unit,
) {
    // The outer Box takes click and long press for the whole bubble. The content inside gets its
    // own long-press lambda that forwards to the same onLongClick. The header comes from
    // LocalMessageSenderHeader as provided by MessageBubble.
    Box(Modifier.messageBubbleGestures(enabled = interactionEnabled, onClick = { onClick(message) }, onLongClick = { onLongClick(message) })) {
        MediaColumnContent(
            LocalMessageSenderHeader.current, isMe, message, content, showMeta, null, interactionEnabled,
            onReplyClick, { onLongClick(message) },
        ).Content()
    }
}

@Composable
internal fun TextMessageBubble(
    message: Message,
    isMe: Boolean,
    interactionEnabled: Boolean,
    onClick: (Message) -> Unit,
    onLongClick: (Message) -> Unit,
    onReplyClick: (String) -> Unit,
    onLinkClick: (String) -> Unit,
    mentionNames: Map<Long, String>,
    onMentionClick: (Long) -> Unit,
) {
    val palette = LocalChatPalette.current
    val text = message.contentText()
    // Links and mentions are annotated here, with mention names resolved from mentionNames. The
    // conversationType check tells the builder whether the chat is a group. Link and mention taps
    // go to the given callbacks.
    val annotated = rememberMessageAnnotatedText(text, message.payload, mentionNames, message.conversationType == "GROUP", interactionEnabled, onLinkClick, onMentionClick)
    // Emoji runs are split out again only when the annotated text changes.
    val emoji = remember(annotated) { emojiAnnotatedContent(annotated) }
    // The emoji count picks the font size, the line height and the large flag that
    // BubbleSurfaceContent receives.
    val sizing = messageEmojiSizing(countPureMessageEmoji(text))
    // Text bubbles are capped at 72% of the screen width, for example 288dp on a 400dp screen. The
    // inner column takes 24dp less to allow for the 12dp padding on each side.
    val maxWidth = (LocalConfiguration.current.screenWidthDp * 0.72f).dp
    // A remembered one-slot array holds the latest TextLayoutResult. Writing into it does not
    // trigger recomposition, as writing to a state would.
    val layout = remember { arrayOfNulls<TextLayoutResult>(1) }
    // Only the first link found in the text gets a preview card. It is recomputed when the text
    // changes.
    val firstLink = remember(text) { chatMessageLinks(text).firstOrNull()?.url }
    Box(Modifier.messageBubbleGestures(enabled = interactionEnabled, onClick = { onClick(message) }, onLongClick = { onLongClick(message) })) {
        BubbleSurfaceContent(
            message = message,
            isMe = isMe,
            showMetadata = true,
            maxBubbleWidth = maxWidth,
            bubbleColor = if (isMe) palette.outgoing else palette.incoming,
            bubbleShape = messageBubbleShape(isMe),
            horizontalPadding = 12.dp,
            largeEmoji = sizing.large,
            interactionEnabled = interactionEnabled,
            textLayout = false,
            onLongClick = { onLongClick(message) },
            onReplyClick = onReplyClick,
        ) {
            Column(Modifier.widthIn(max = maxWidth - 24.dp)) {
                // SelectionContainer lets the user select and copy text inside the bubble,
                // alongside the bubble's own gestures.
                SelectionContainer {
                    SelectableMessageTextContent(
                        emoji.text,
                        emojiInlineContent(emoji.artwork, sizing.fontSize.sp),
                        layout,
                        MaterialTheme.typography.bodyLarge.copy(color = palette.text, fontSize = sizing.fontSize.sp, lineHeight = sizing.lineHeight.sp),
                    ).Content()
                }
                firstLink?.let { url ->
                    ChatLinkPreviewCard(url, interactionEnabled, { onLinkClick(url) }, { onLongClick(message) })
                }
            }
        }
    }
}

@Composable
internal fun ImageMessageBubble(
    message: Message,
    isMe: Boolean,
    burnLeft: Int,
    interactionEnabled: Boolean,
    onClick: (Message) -> Unit,
    onLongClick: (Message) -> Unit,
    onReplyClick: (String) -> Unit,
) {
    // The payload is parsed once per payload string. A missing width or height reads as 0, meaning
    // unknown.
    val payload = remember(message.payload) { message.payloadObject() }
    val payloadWidth = payload?.get("width")?.asInt ?: 0
    val payloadHeight = payload?.get("height")?.asInt ?: 0
    // Keyed on message identity, so a size decoded from the loaded image is kept for this message
    // and reset for another one.
    val decodedSize = remember(message.identity) { mutableStateOf<Size?>(null) }
    // Payload dimensions win, then the decoded size, then 1. The fallback of 1 for both sides
    // gives a square bubble until a real size is known.
    val width = payloadWidth.takeIf { it > 0 }?.toFloat() ?: decodedSize.value?.width ?: 1f
    val height = payloadHeight.takeIf { it > 0 }?.toFloat() ?: decodedSize.value?.height ?: 1f
    // Longest side 200dp, shortest at least 80dp, keeping the aspect ratio in between.
    val ratio = (width / height).coerceIn(0.4f, 2.5f)
    // For 4000x1000 the ratio is 4, clamped to 2.5, giving 200dp wide and 200 / 2.5 = 80dp high.
    // For 600x800 the ratio is 0.75, giving 150dp wide and 200dp high. The clamp keeps the short
    // side at 80dp or more.
    val size = if (ratio >= 1f) BubbleImageSize(200.dp, (200f / ratio).coerceAtLeast(80f).dp) else BubbleImageSize((200f * ratio).coerceAtLeast(80f).dp, 200.dp)
    Box {
        // The last two arguments tell the content whether the payload already had both dimensions,
        // and hand it the decodedSize state to fill in.
        ImageMessageBubbleContent(
            message, isMe, burnLeft, interactionEnabled, onClick, onLongClick, onReplyClick, LocalContext.current,
            size, payloadWidth > 0 && payloadHeight > 0, decodedSize,
        ).Content()
        // Drawn after the image so the progress ring sits centred on top. It appears only while
        // the message is uploading.
        UploadOverlay(message, Modifier.align(Alignment.Center))
    }
}

@Composable
internal fun StickerMessageBubble(
    message: Message,
    isMe: Boolean,
    burnLeft: Int,
    interactionEnabled: Boolean,
    onClick: (Message) -> Unit,
    onLongClick: (Message) -> Unit,
    onReplyClick: (String) -> Unit,
) {
    // Stickers pass showMeta = false, unlike video, and are drawn at a fixed 120dp with Fit
    // scaling, so the whole sticker stays visible.
    MediaFrame(message, isMe, burnLeft, false, interactionEnabled, onClick, onLongClick, onReplyClick) {
        AsyncImage(
            model = message.mediaUrl(),
            contentDescription = "贴纸",
            contentScale = ContentScale.Fit,
            modifier = Modifier.size(120.dp),
        )
    }
}

@Composable
internal fun VideoMessageBubble(
    message: Message,
    isMe: Boolean,
    burnLeft: Int,
    interactionEnabled: Boolean,
    onClick: (Message) -> Unit,
    onLongClick: (Message) -> Unit,
    onReplyClick: (String) -> Unit,
) {
    MediaFrame(message, isMe, burnLeft, true, interactionEnabled, onClick, onLongClick, onReplyClick) {
        // A fixed 200x140dp dark frame with the play icon centred. No thumbnail is drawn here.
        Box(Modifier.size(200.dp, 140.dp).clip(RoundedCornerShape(10.dp)).background(Color(0xFF202124)), contentAlignment = Alignment.Center) {
            // While the message is uploading, the progress ring takes the place of the play icon.
            if (message.status == "uploading") {
                UploadOverlay(message)
            } else {
                Icon(Icons.Filled.PlayCircle, contentDescription = "播放视频", tint = Color.White, modifier = Modifier.size(48.dp))
            }
            // The duration is read as whole seconds, so 125 shows as 2:05. A missing or zero
            // duration hides the label.
            val duration = message.payloadObject()?.get("duration")?.asLong ?: 0L
            if (duration > 0L) {
                Text(
                    "%d:%02d".format(duration / 60, duration % 60),
                    color = Color.White, fontSize = 11.sp,
                    modifier = Modifier.align(Alignment.BottomEnd).padding(6.dp),
                )
            }
            Icon(Icons.Filled.Videocam, null, tint = Color.White, modifier = Modifier.align(Alignment.BottomStart).padding(6.dp).size(16.dp))
        }
    }
}

@Composable
internal fun VoiceMessageBubble(
    message: Message,
    isMe: Boolean,
    burnLeft: Int,
    playing: Boolean,
    preparing: Boolean,
    interactionEnabled: Boolean,
    onClick: (Message) -> Unit,
    onLongClick: (Message) -> Unit,
    onReplyClick: (String) -> Unit,
) {
    val palette = LocalChatPalette.current
    // Voice bubbles are capped at 240dp with 10dp horizontal padding. The surface's metadata flag
    // is false, so MessageMeta is passed inside the content instead.
    Box(Modifier.messageBubbleGestures(enabled = interactionEnabled, onClick = { onClick(message) }, onLongClick = { onLongClick(message) })) {
        BubbleSurfaceContent(
            message, isMe, false, 240.dp, if (isMe) palette.outgoing else palette.incoming, messageBubbleShape(isMe),
            10.dp, false, interactionEnabled, false, { onLongClick(message) }, onReplyClick,
        ) {
            // The uploading and failed flags come from status, and progress is the payload
            // fraction clamped to 0..1.
            VoiceMessageContent(
                seconds = message.voiceDurationSeconds(),
                isMine = isMe,
                isPlaying = playing,
                isUploading = message.status == "uploading",
                isFailed = message.status == "failed",
                progress = message.uploadProgress(),
                isLoading = preparing,
                metaContent = { MessageMeta(message, isMe) },
            )
        }
    }
}

@Composable
internal fun FileMessageBubble(
    message: Message,
    isMe: Boolean,
    burnLeft: Int,
    interactionEnabled: Boolean,
    downloadProgress: Float?,
    downloaded: Boolean,
    onClick: (Message) -> Unit,
    onLongClick: (Message) -> Unit,
    onReplyClick: (String) -> Unit,
) {
    val palette = LocalChatPalette.current
    Box(Modifier.messageBubbleGestures(enabled = interactionEnabled, onClick = { onClick(message) }, onLongClick = { onLongClick(message) })) {
        // File bubbles are capped at 260dp with 12dp padding. As with voice, the surface draws no
        // metadata, and FileMessageMeta is placed after the row.
        BubbleSurfaceContent(
            message, isMe, false, 260.dp, if (isMe) palette.outgoing else palette.incoming, messageBubbleShape(isMe),
            12.dp, false, interactionEnabled, false, { onLongClick(message) }, onReplyClick,
        ) {
            Row(Modifier.width(220.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(message.fileName().ifBlank { "文件" }, maxLines = 2, overflow = TextOverflow.Ellipsis, color = palette.text)
                    // The first matching case wins. Upload and failure take precedence over
                    // download, and a finished download wins over leftover progress. For example,
                    // an upload at 0.5 reads "上传中 50%".
                    val status = when {
                        message.status == "uploading" -> "上传中 ${(message.uploadProgress() * 100).toInt()}%"
                        message.status == "failed" -> "发送失败，点击重试"
                        downloadProgress != null && !downloaded -> "下载中 ${(downloadProgress * 100).toInt()}%"
                        downloaded -> "已下载"
                        else -> formatFileSize(message.fileSize())
                    }
                    Text(status, fontSize = 11.sp, color = palette.caption)
                }
                Box(Modifier.size(40.dp), contentAlignment = Alignment.Center) {
                    Icon(Icons.AutoMirrored.Filled.InsertDriveFile, null, tint = palette.accent, modifier = Modifier.size(36.dp))
                }
            }
            FileMessageMeta(message, isMe)
        }
    }
}

@Composable
internal fun CallRecordMessageBubble(
    message: Message,
    isMe: Boolean,
    interactionEnabled: Boolean,
    onClick: (Message) -> Unit,
    onLongClick: (Message) -> Unit,
    onReplyClick: (String) -> Unit,
) {
    // Call records carry no quote or meta line. The icon is a camera for video_call and a phone
    // for the other call types.
    val palette = LocalChatPalette.current
    Row(
        Modifier.clip(messageBubbleShape(isMe)).background(if (isMe) palette.outgoing else palette.incoming)
            .messageBubbleGestures(enabled = interactionEnabled, onClick = { onClick(message) }, onLongClick = { onLongClick(message) })
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Icon(if (message.msgType == "video_call") Icons.Filled.Videocam else Icons.Filled.Call, null, tint = palette.accent, modifier = Modifier.size(18.dp))
        Text(message.contentText(), color = palette.text)
    }
}

@Composable
internal fun SystemMessageBubble(message: Message, modifier: Modifier = Modifier) {
    Box(modifier.fillMaxWidth().padding(vertical = 6.dp), contentAlignment = Alignment.Center) {
        // The raw content passes through SystemMessageFormatter.displayText before it is shown.
        Text(
            SystemMessageFormatter.displayText(message.contentText()),
            style = MaterialTheme.typography.labelSmall,
            color = LocalChatPalette.current.caption,
            textAlign = TextAlign.Center,
            modifier = Modifier.clip(RoundedCornerShape(8.dp)).background(Color(0x14000000)).padding(horizontal = 10.dp, vertical = 4.dp),
        )
    }
}

@Composable
private fun UploadOverlay(message: Message, modifier: Modifier = Modifier) {
    // Draws nothing unless the message is uploading, so callers may place it without checking.
    if (message.status != "uploading") return
    CircularProgressIndicator(
        progress = { message.uploadProgress() },
        color = Color.White,
        strokeWidth = 3.dp,
        modifier = modifier.size(36.dp),
    )
}

/**
 * Any parse failure, including JSON that is not an object, gives null instead of throwing.
 */
private fun Message.payloadObject(): JsonObject? = runCatching { com.google.gson.JsonParser.parseString(payload).asJsonObject }.getOrNull()

/**
 * Missing or unreadable progress gives 0, and the value is clamped, so 1.4 shows as full and -0.2
 * as empty.
 */
private fun Message.uploadProgress(): Float = runCatching { payloadObject()?.get("progress")?.asFloat ?: 0f }.getOrDefault(0f).coerceIn(0f, 1f)

/**
 * The steps are 1024-based: 512 gives "512 B", 1536 gives "1.5 KB" and 3145728 gives "3.0 MB". A
 * size of zero or below shows the generic "文件" label. Decimals use the default locale.
 */
private fun formatFileSize(size: Long): String = when {
    size <= 0L -> "文件"
    size < 1024L -> "$size B"
    size < 1024L * 1024L -> "%.1f KB".format(size / 1024f)
    else -> "%.1f MB".format(size / 1024f / 1024f)
}
