/*
 * Builds the long-press action menu for a chat message and a helper that copies a message to the
 * clipboard. MessageActionOverlay picks the actions that apply from the message type, permission
 * checks and caller flags. It then shows them as a four-column grid inside a full-window dialog,
 * placed above or below the message's bounds. Each cell is drawn by MessageMenuActionButton, which
 * only runs the action's callback, so closing the menu is left to the caller through onDismiss.
 * isUploadingMessage keeps Forward hidden while a message is still being uploaded.
 */
package com.telbenex.im.feature.chat

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Forward
import androidx.compose.material.icons.automirrored.filled.Reply
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.google.gson.JsonParser
import com.telbenex.im.core.di.AppContainer
import com.telbenex.im.domain.model.Message
import com.telbenex.im.domain.model.canEdit
import com.telbenex.im.domain.model.canForward
import com.telbenex.im.domain.model.canPin
import com.telbenex.im.domain.model.canRecall
import com.telbenex.im.ui.feedback.AppMessages

/**
 * Puts contentText() on the clipboard as plain text labelled "message", then shows a short toast.
 * Blank text is not checked here; the overlay only offers Copy for non-blank text messages.
 */
fun copyMessageText(context: Context, message: Message) {
    val text = message.contentText()
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText("message", text))
    AppMessages.toast(context, "已复制", Toast.LENGTH_SHORT).show()
}

@Composable
internal fun MessageActionOverlay(
    message: Message,
    bounds: Rect?,
    nowMillis: Long,
    onDismiss: () -> Unit,
    onReply: () -> Unit,
    onForward: () -> Unit,
    onCopy: () -> Unit,
    onDelete: () -> Unit,
    onRecall: () -> Unit,
    onMultiSelect: () -> Unit,
    onEdit: () -> Unit = {},
    onPin: () -> Unit = {},
    isPinned: Boolean = false,
    pinEnabled: Boolean = true,
    onUnpin: () -> Unit = {},
    useSpeaker: Boolean = false,
    onPlayVoice: (() -> Unit)? = null,
) {
    // A surface luminance below 0.5 counts as a dark theme, which here only picks the scrim alpha.
    val isDarkChatTheme = MaterialTheme.colorScheme.surface.luminance() < 0.5f
    val isSystem = message.msgType == "system"
    // Forward stays hidden while the message is uploading, even when canForward() allows it.
    val canForwardMessage = message.canForward() && !message.isUploadingMessage()
    // 仅非空文本消息可复制
    val showCopy = message.msgType == "text" && message.contentText().isNotBlank()
    // Recall depends on the current session uid and on the nowMillis the caller passes, so it can
    // appear or vanish as the caller updates that value.
    val canRecallMessage = message.canRecall(AppContainer.sessionManager.uid, nowMillis)
    // Insertion order is display order: the grid fills row by row, four per row.
    val actions = buildList {
        // The voice entry needs a caller-supplied onPlayVoice; its label follows useSpeaker.
        if (message.msgType == "voice" && onPlayVoice != null) {
            add(MessageMenuAction(
                Icons.AutoMirrored.Filled.VolumeUp,
                if (useSpeaker) "扬声器播放" else "听筒播放",
                Color(0xFF2196F3),
                onPlayVoice,
            ))
        }
        // Pin and unpin share one slot, and isPinned picks its icon, label and callback.
        // pinEnabled lets the caller drop the slot entirely.
        if (message.canPin() && pinEnabled) {
            add(MessageMenuAction(
                if (isPinned) Icons.Filled.Close else Icons.Filled.PushPin,
                if (isPinned) "取消置顶" else "置顶",
                Color(0xFF607D8B),
                if (isPinned) onUnpin else onPin,
            ))
        }
        if (message.canEdit(AppContainer.sessionManager.uid)) add(MessageMenuAction(Icons.Filled.Edit, "编辑", Color(0xFF2196F3), onEdit))
        // isSystem matches only "system", while the multi-select check below also excludes
        // "system_global", so a "system_global" message still gets Reply.
        if (!isSystem) add(MessageMenuAction(Icons.AutoMirrored.Filled.Reply, "回复", Color(0xFF009688), onReply))
        if (showCopy) add(MessageMenuAction(Icons.Filled.ContentCopy, "复制", Color(0xFF607D8B), onCopy))
        // Delete is added with no condition.
        add(MessageMenuAction(Icons.Filled.DeleteOutline, "删除", Color(0xFFE53935), onDelete))
        if (canRecallMessage) add(MessageMenuAction(Icons.AutoMirrored.Filled.Undo, "撤回", Color(0xFFFF9800), onRecall))
        if (canForwardMessage) add(MessageMenuAction(Icons.AutoMirrored.Filled.Forward, "转发", Color(0xFF3F51B5), onForward))
        // 系统消息不可多选
        if (message.msgType !in setOf("system", "system_global")) add(MessageMenuAction(Icons.Filled.CheckCircle, "多选", Color(0xFF607D8B), onMultiSelect))
    }
    if (actions.isEmpty()) return
    // usePlatformDefaultWidth = false lets the content span the full window width instead of the
    // platform dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        val density = LocalDensity.current
            // The full-size box draws the scrim, dismisses on tap, and supplies maxWidth and
            // maxHeight for placement.
            BoxWithConstraints(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = if (isDarkChatTheme) 0.18f else 0.06f))
                    .clickable(onClick = onDismiss),
            ) {
                val perRow = 4
                // Ceiling division, e.g. 7 actions gives (7 + 3) / 4 = 2 rows.
                val rows = ((actions.size + perRow - 1) / perRow)
                // Capped at 240dp, but shrinks to leave 16dp on narrow windows and never goes
                // below zero.
                val menuWidth = 240.dp.coerceAtMost((maxWidth - 16.dp).coerceAtLeast(0.dp))
                // Mirrors the grid: 50dp cells, 6dp gaps and 6dp padding top and bottom. For 2
                // rows that is 100 + 6 + 12 = 118dp; it must change if cell height or spacing
                // changes.
                val menuHeight = (rows * 50 + (rows - 1) * 6 + 12).dp
                val margin = 8.dp
                // The anchor is the horizontal centre of bounds, converted from px to dp. With
                // null bounds it falls back to the box's centre.
                val anchorCenterX = density.run {
                    val left = bounds?.left ?: 0f
                    val right = bounds?.right ?: maxWidth.toPx()
                    (left + (right - left) / 2f).toDp()
                }
                // With null bounds, top and bottom both become the vertical middle, so the menu
                // sits just above or below the centre.
                val anchorTop = density.run { bounds?.top?.toDp() ?: (maxHeight.toPx() / 2f).toDp() }
                val anchorBottom = density.run { bounds?.bottom?.toDp() ?: (maxHeight.toPx() / 2f).toDp() }
                // coerceAtLeast(margin) keeps each max at least at margin, so the coerceIn calls
                // below always get a valid range even when the menu is bigger than the space.
                val maxX = (maxWidth - menuWidth - margin).coerceAtLeast(margin)
                val maxY = (maxHeight - menuHeight - margin).coerceAtLeast(margin)
                // The menu is centred on the anchor, then clamped. E.g. maxWidth 360, width 240,
                // anchor 60: 60 - 120 = -60 becomes 8, within 8..112.
                val menuX = (anchorCenterX - menuWidth / 2).coerceIn(margin, maxX)
                val belowY = anchorBottom + 10.dp
                val aboveY = anchorTop - menuHeight - 10.dp
                // 上方放不下时显示在消息下方
                val menuY = (if (aboveY >= margin) aboveY else belowY).coerceIn(margin, maxY)
                Surface(
                    modifier = Modifier
                        .offset(menuX, menuY)
                        .size(menuWidth, menuHeight)
                        .clickable(
                        enabled = false,
                        onClick = { },
                    ),
                    shape = RoundedCornerShape(10.dp),
                    color = MaterialTheme.colorScheme.surface,
                    tonalElevation = 0.dp,
                    shadowElevation = 8.dp,
                ) {
                    // Scrolling is off because menuHeight is computed to fit every row.
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(perRow),
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        userScrollEnabled = false,
                    ) {
                        items(actions) { action ->
                            MessageMenuActionButton(action)
                        }
                    }
                }
            }
        }
}

@Composable
private fun MessageMenuActionButton(action: MessageMenuAction) {
    val isDark = MaterialTheme.colorScheme.surface.luminance() < 0.5f
    // In a dark theme each icon colour is blended 32% toward white.
    val iconColor = if (isDark) lerp(action.color, Color.White, 0.32f) else action.color
    Surface(
        onClick = action.onClick,
        shape = RoundedCornerShape(8.dp),
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 0.dp,
        ) {
            // The 50dp height must match the 50 used in menuHeight, or the last row is cut off or
            // leaves a gap.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                // No content description, since the text label below names the action.
                Icon(action.icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = iconColor)
                Spacer(Modifier.height(4.dp))
                Text(
                    action.text,
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.labelSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
}

/**
 * True when status is "uploading" or the payload JSON object has "uploading" set to true. Any
 * parse or type failure falls back to false through runCatching.
 */
private fun Message.isUploadingMessage(): Boolean =
    status == "uploading" ||
        runCatching { JsonParser.parseString(payload).asJsonObject.get("uploading")?.asBoolean == true }.getOrDefault(false)
