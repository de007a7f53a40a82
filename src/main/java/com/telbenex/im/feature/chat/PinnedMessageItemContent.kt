/*
 * Renders one pinned message as a timestamp line and a chat bubble, plus a popup action menu
 * placed just below the bubble after a long press. The open menu is tracked by the shared
 * actionPinDelegate, which holds one item id: only the row whose id matches shows its popup, and
 * setting it to null closes it. The bubble reports its bounds into remembered state, and the popup
 * position provider reads that state each time it places the menu.
 */
package com.telbenex.im.feature.chat

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties
import com.telbenex.im.domain.model.Message
import com.telbenex.im.domain.model.PinCollection
import com.telbenex.im.domain.model.PinnedMessage
import com.telbenex.im.domain.model.editText
import com.telbenex.im.domain.model.savedSender
import com.telbenex.im.feature.chat.components.MessageBubble
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt

@Composable
internal fun PinnedMessageItemContent(
    item: PinnedMessage,
    ownerUid: Long,
    preview: (Message) -> Unit,
    browserContext: Context,
    actionPinDelegate: MutableState<Long?>,
    busy: Boolean,
    locate: (PinnedMessage) -> Unit,
    clipboard: ClipboardManager,
    collection: PinCollection,
    removingDelegate: MutableState<List<Long>>,
) {
    // Treats the timestamp as epoch milliseconds and formats it in the device's default locale as
    // year, month, day and 24-hour time.
    Text(SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault()).format(Date(item.message.timestamp)), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    // The result may be null. When present, it supplies the fallback name used for a blank
    // senderName and the uid passed as savedForwardUid; when null, the name becomes empty and the
    // uid null.
    val handoff = item.message.savedSender(ownerUid, emptyList())
    // Bounds of the rendered bubble, used to anchor the action popup
    val removingState = remember(item.id) { mutableStateOf<Rect?>(null) }
    Box {
        MessageBubble(
            message = item.message,
            currentUid = ownerUid,
            senderAvatar = item.senderAvatar,
            senderName = item.senderName.ifBlank { handoff?.name.orEmpty() },
            showSender = true,
            onClick = { preview(it) },
            onLongPress = { actionPinDelegate.value = item.id },
            savedForwardUid = handoff?.uid,
            onBubbleBoundsChanged = { removingState.value = it },
        )
        // The delegate holds a single id shared by all rows, so opening a menu on another bubble
        // replaces this one.
        if (actionPinDelegate.value == item.id) {
            val density = LocalDensity.current
            val margin = with(density) { 12.dp.roundToPx() }
            val keyboard = with(density) { 6.dp.roundToPx() }
            val configuration = LocalConfiguration.current
            // Limits the menu height to the screen height minus 48 dp, never below 48 dp: an 800
            // dp screen gives 752, and a 40 dp screen still gives 48.
            val maxHeight = configuration.screenHeightDp.minus(48).coerceAtLeast(48)
            val bubbleRect = removingState.value
            // Keyed on bubbleRect, so a new provider is created whenever the bubble moves or
            // resizes, which makes the popup recompute its position.
            val positionProvider = remember(bubbleRect, margin, keyboard) {
                object : PopupPositionProvider {
                    override fun calculatePosition(
                        anchorBounds: IntRect,
                        windowSize: IntSize,
                        layoutDirection: LayoutDirection,
                        popupContentSize: IntSize,
                    ): IntOffset {
                        // Place the menu just below the bubble, kept inside the window
                        val bounds = removingState.value
                        // Uses the anchor bounds until the bubble has reported its own; the 6 dp
                        // gap below the bubble comes from the value named keyboard.
                        val left = bounds?.left?.roundToInt() ?: anchorBounds.left
                        val top = (bounds?.bottom?.roundToInt() ?: anchorBounds.bottom) + keyboard
                        val maxX = (windowSize.width - popupContentSize.width - margin).coerceAtLeast(margin)
                        val maxY = (windowSize.height - popupContentSize.height - margin).coerceAtLeast(margin)
                        // Keeps the menu at least margin away from every window edge. At density 3
                        // (36 px margin, 18 px gap), with a 1080x2000 window, a 400x600 menu and a
                        // bubble at left 20, bottom 1800, top 1818 clamps to 1364 and left to 36.
                        // The coerceAtLeast calls stop coerceIn from getting an empty range when
                        // the menu is larger than the window.
                        return IntOffset(left.coerceIn(margin, maxX), top.coerceIn(margin, maxY))
                    }
                }
            }
            // Dismissal clears the shared id, which removes the popup on the next composition.
            Popup(
                popupPositionProvider = positionProvider,
                onDismissRequest = { actionPinDelegate.value = null },
                properties = PopupProperties(focusable = true),
            ) {
                // The empty tap detector consumes taps that land on the surface between entries,
                // so nothing beneath it handles them.
                Surface(Modifier.pointerInput(Unit) { detectTapGestures {} }, shape = MaterialTheme.shapes.medium, color = MaterialTheme.colorScheme.surfaceContainerHighest) {
                    Column(Modifier.heightIn(max = maxHeight.dp).verticalScroll(rememberScrollState())) {
                        // Closes the menu before calling locate.
                        PinnedMessageBubbleAction(Icons.Default.LocationOn, "定位原消息") {
                            actionPinDelegate.value = null
                            locate(item)
                        }
                        // Copies the string that editText returns for this message, then closes
                        // the menu.
                        PinnedMessageBubbleAction(Icons.Default.ContentCopy, "复制") {
                            clipboard.setText(AnnotatedString(item.message.editText()))
                            actionPinDelegate.value = null
                        }
                        PinnedMessageBubbleAction(Icons.AutoMirrored.Filled.List, "移到其他置顶") {
                            actionPinDelegate.value = null
                            // Appending creates a new list, so the state changes and its readers
                            // recompose.
                            removingDelegate.value = removingDelegate.value + item.id
                        }
                        PinnedMessageBubbleAction(Icons.Default.AutoAwesome, "移除置顶") {
                            actionPinDelegate.value = null
                            removingDelegate.value = removingDelegate.value + item.id
                        }
                        // Adds one entry for each other item in the collection; with three pins,
                        // two entries appear. Each is disabled while busy and, like the entries
                        // above, closes the menu and appends this item's id.
                        collection.items.filter { it.id != item.id }.forEach { moveTarget ->
                            PinnedMessageBubbleAction(
                                icon = Icons.Default.PushPin,
                                text = "移到 ${moveTarget.message.previewText()}",
                                enabled = !busy,
                            ) {
                                actionPinDelegate.value = null
                                removingDelegate.value = removingDelegate.value + item.id
                            }
                        }
                    }
                }
            }
        }
    }
}

/** One entry of a pin's action menu. */
@Composable
private fun PinnedMessageBubbleAction(icon: ImageVector, text: String, enabled: Boolean = true, onClick: () -> Unit) {
    // The icon has no content description, so accessibility services rely on the entry text.
    DropdownMenuItem(text = { Text(text) }, onClick = onClick, enabled = enabled, leadingIcon = { Icon(icon, contentDescription = null) })
}
