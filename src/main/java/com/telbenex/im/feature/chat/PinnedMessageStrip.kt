/*
 * Shows a strip above the chat with one pinned message at a time, plus a list button that calls
 * `showAll`. Selection is kept as a pin id in `selectedKey`. It can change in two ways. Following
 * the scroll position uses `pinAtChatPosition`. A click passes `open` a callback that moves to the
 * next pin in the newest list. Up to five dots mark where the shown pin sits among all pins.
 */
package com.telbenex.im.feature.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.telbenex.im.domain.model.Message
import com.telbenex.im.domain.model.PinnedMessage

/**
 * Picks the pin matching where the chat is scrolled. Returns null when there is no anchor or no
 * pins.
 */
internal fun pinAtChatPosition(pins: List<PinnedMessage>, anchor: Message?): Long? {
    anchor ?: return null
    // Sorting by message time lets "the last pin at or before the anchor" be found with one
    // backward search.
    val ordered = pins.sortedBy { it.message.timestamp }
    // Pins at times 10, 20 and 30 give the pin at 20 for anchor 25. Anchor 5 has no earlier pin,
    // so it falls back to the oldest pin, at 10.
    return ordered.lastOrNull { it.message.timestamp <= anchor.timestamp }?.id
        ?: ordered.firstOrNull()?.id
}

@Composable
fun PinnedMessageStrip(
    pins: List<PinnedMessage>,
    busy: Boolean,
    open: (PinnedMessage, () -> Unit) -> Unit,
    showAll: () -> Unit,
    scrollAnchor: Message? = null,
    pauseScrollFollowing: Boolean = false
) {
    // Holds a pin id, not a position, so the selection stays on the same pin when pins are added
    // or removed.
    var selectedKey by remember { mutableStateOf<Long?>(null) }
    // The click callback may run after `open` finishes its work. This lets it read the pin list as
    // it is then, not the list captured when the strip was drawn.
    val latestPins by rememberUpdatedState(pins)
    // Comes after the `remember` calls, so those calls run in the same order whether or not pins
    // is empty.
    if (pins.isEmpty()) return
    // An id that is missing or null gives -1, which is raised to 0, so the first pin is shown.
    val index = pins.indexOfFirst { it.id == selectedKey }.coerceAtLeast(0)
    val current = pins[index]
    // Writes the fallback choice back into `selectedKey`, so a missing id turns into the id of the
    // pin actually shown.
    LaunchedEffect(current.id) { selectedKey = current.id }
    // Runs again only when the anchor key or the set of pin ids changes. A change to
    // `pauseScrollFollowing` alone does not restart it.
    LaunchedEffect(scrollAnchor?.key, pins.map { it.id }) {
        if (!pauseScrollFollowing) pinAtChatPosition(pins, scrollAnchor)?.let { selectedKey = it }
    }
    Surface(color = MaterialTheme.colorScheme.surface, tonalElevation = 0.dp) {
        Column(Modifier.fillMaxWidth()) {
            HorizontalDivider(thickness = 1.dp, color = MaterialTheme.colorScheme.outline.copy(alpha = 0.45f))
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Tapping the main area opens the shown pin. It is disabled while `busy`.
                Row(
                    Modifier
                        .weight(1f)
                        .clickable(
                            enabled = !busy,
                            role = Role.Button,
                            onClickLabel = "定位消息并切换下一条置顶预览"
                        ) {
                            // The selection moves on only when `open` calls the callback it was
                            // given.
                            open(current) {
                                val currentPins = latestPins
                                // Looks up the shown pin in the newest list, because it may have
                                // been removed in the meantime.
                                val currentIndex = currentPins.indexOfFirst { it.id == current.id }
                                selectedKey = if (currentIndex >= 0) {
                                    // Wraps around at the end: with 3 pins, going from position 2
                                    // gives (2+1)%3 = 0.
                                    currentPins[(currentIndex + 1) % currentPins.size].id
                                } else {
                                    // If the shown pin is gone, the first pin is selected. With no
                                    // pins left, the selection becomes null.
                                    currentPins.firstOrNull()?.id
                                }
                            }
                        }
                        .semantics(mergeDescendants = true) {
                            // Position is counted from 1 for screen readers, for example the 2nd
                            // of 4 pins.
                            stateDescription = "第 ${index + 1} 条，共 ${pins.size} 条置顶消息"
                        }
                        .padding(start = 14.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(
                        Modifier.width(19.dp).height(48.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            Icons.Default.PushPin,
                            "置顶",
                            Modifier.size(19.dp),
                            tint = MaterialTheme.colorScheme.primary
                        )
                        // Dots appear only when there is more than one pin to step through.
                        if (pins.size > 1) Row(
                            Modifier
                                .align(Alignment.BottomCenter)
                                .padding(bottom = 4.dp),
                            horizontalArrangement = Arrangement.spacedBy(1.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // At most five dots, with the window kept around the selected pin.
                            val first = (index - 2).coerceIn(0, (pins.size - 5).coerceAtLeast(0))
                            // With 8 pins and position 6, 6-2 = 4 is capped at 8-5 = 3. The dots
                            // then cover positions 3 to 7, and the fourth dot is highlighted. With
                            // 3 pins the start stays at 0 and three dots are drawn.
                            repeat(minOf(pins.size, 5)) { offset ->
                                Box(
                                    Modifier
                                        .size(3.dp)
                                        .background(
                                            if (first + offset == index) {
                                                MaterialTheme.colorScheme.primary
                                            } else {
                                                MaterialTheme.colorScheme.outlineVariant
                                            },
                                            CircleShape
                                        )
                                )
                            }
                        }
                    }
                    Text(
                        "置顶消息",
                        Modifier.padding(vertical = 8.dp),
                        color = MaterialTheme.colorScheme.onSurface,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1,
                        style = MaterialTheme.typography.labelMedium
                    )
                    // Adds the sender name followed by " · " only when the name is not blank, then
                    // shortens everything to one line.
                    Text(
                        (current.senderName.takeIf { it.isNotBlank() }
                            ?.let { "$it · " }
                            .orEmpty()) +
                            current.message.previewText(),
                        Modifier
                            .weight(1f)
                            .padding(vertical = 8.dp),
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.bodySmall,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
                // Always enabled, even while `busy`, unlike the main tap area.
                IconButton(
                    onClick = showAll,
                    Modifier.size(width = 46.dp, height = 48.dp)
                ) {
                    Icon(Icons.AutoMirrored.Filled.List, "置顶全部", Modifier.size(19.dp))
                }
            }
            HorizontalDivider(thickness = 0.5.dp, color = MaterialTheme.colorScheme.outlineVariant)
        }
    }
}
