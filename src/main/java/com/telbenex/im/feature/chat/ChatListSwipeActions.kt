/*
 * Shows a conversation row that slides left under a horizontal drag to reveal a strip of action
 * buttons behind it, then settles fully open or shut with a spring. The caller owns the open
 * state: the opened flag drives the animation through LaunchedEffect, and the end of a drag
 * reports back through onOpen or onClose. buildConversationSwipeActions picks the actions from the
 * conversation's pinned, mute and unread fields, and their count sets how far the row may slide.
 * SwipeActionButton runs the chosen action and then closes the row.
 */
package com.telbenex.im.feature.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.telbenex.im.domain.model.Conversation
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * Width of one revealed button; the slide distance is this times the action count, so 4 actions
 * give 288dp and 3 give 216dp.
 */
private val SwipeActionWidth = 72.dp

@Composable
fun SwipeableConversationRow(
    conversation: Conversation,
    opened: Boolean,
    onOpen: () -> Unit,
    onClose: () -> Unit,
    onTogglePinned: () -> Unit,
    onToggleMuted: () -> Unit,
    onMarkRead: () -> Unit,
    onDelete: () -> Unit,
    content: @Composable BoxScope.() -> Unit,
) {
    // Rebuilt when pinned, mute or unread change, since these decide the icons, labels and
    // how many actions there are, and so the reveal width; also when the callbacks change.
    val actions = remember(
        conversation.pinned,
        conversation.mute,
        conversation.unread,
        onTogglePinned,
        onToggleMuted,
        onMarkRead,
        onDelete,
    ) {
        buildConversationSwipeActions(
            conversation = conversation,
            onTogglePinned = onTogglePinned,
            onToggleMuted = onToggleMuted,
            onMarkRead = onMarkRead,
            onDelete = onDelete,
        )
    }
    val density = LocalDensity.current
    val scope = rememberCoroutineScope()
    // Negative: the row slides left to reveal the actions behind it.
    val targetX = -with(density) { (SwipeActionWidth * actions.size.toFloat()).toPx() }
    // Keyed on convId, so when the row starts showing another conversation a fresh Animatable at 0
    // replaces the old one and the offset of the previous conversation is not carried over.
    val offsetX = remember(conversation.convId) { Animatable(0f) }

    // Reruns when the caller changes opened or when the action count changes targetX, so the row
    // follows outside state, for example sliding shut when opened becomes false.
    LaunchedEffect(opened, targetX) {
        offsetX.animateTo(
            targetValue = if (opened) targetX else 0f,
            animationSpec = spring(),
        )
    }

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .pointerInput(conversation.convId, targetX) {
                // pointerInput is keyed on targetX as well as convId, so the detector restarts
                // when the reveal width changes; otherwise its lambdas would keep using the old
                // width for clamping and the half-way test.
                detectHorizontalDragGestures(
                    onDragEnd = {
                        val shouldOpen = offsetX.value < targetX / 2f
                        scope.launch {
                            // The row opens only if dragged past half the reveal width: with
                            // targetX of -864px the threshold is -432, so -500 opens and -300
                            // closes. The callback runs first, and the LaunchedEffect it may
                            // trigger animates to the same target, so the two agree.
                            if (shouldOpen) {
                                onOpen()
                                offsetX.animateTo(targetX, spring())
                            } else {
                                onClose()
                                offsetX.animateTo(0f, spring())
                            }
                        }
                    },
                    onDragCancel = {
                        scope.launch {
                            // Cancel applies the same half-way rule as a normal drag end, so an
                            // interrupted drag still settles at a resting position.
                            val shouldOpen = offsetX.value < targetX / 2f
                            if (shouldOpen) onOpen() else onClose()
                            offsetX.animateTo(if (shouldOpen) targetX else 0f, spring())
                        }
                    },
                ) { change, dragAmount ->
                    change.consume()
                    // Clamping keeps the offset between fully open and closed, so dragging right
                    // from 0 stays at 0. snapTo is a suspend call, which is why each drag step
                    // launches a coroutine.
                    val next = (offsetX.value + dragAmount).coerceIn(targetX, 0f)
                    scope.launch { offsetX.snapTo(next) }
                }
            },
    ) {
        // Drawn before the content, so it lies underneath; matchParentSize gives it the content's
        // size, and End arrangement packs the buttons against the right edge that the content
        // uncovers as it moves left.
        Row(
            modifier = Modifier
                .matchParentSize()
                .background(MaterialTheme.colorScheme.surfaceVariant),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            actions.forEach { action ->
                SwipeActionButton(
                    action = action,
                    onClick = {
                        scope.launch { offsetX.animateTo(0f, spring()) }
                        onClose()
                    },
                )
            }
        }

        // The offset lambda reads the animated value during placement, so each drag or animation
        // frame moves the content without recomposing the row.
        Box(
            modifier = Modifier.offset {
                IntOffset(x = offsetX.value.roundToInt(), y = 0)
            },
        ) {
            content()
        }
    }
}

/**
 * Actions come in a fixed order: pin, mute, optional mark-read, delete, giving 3 or 4 buttons.
 */
private fun buildConversationSwipeActions(
    conversation: Conversation,
    onTogglePinned: () -> Unit,
    onToggleMuted: () -> Unit,
    onMarkRead: () -> Unit,
    onDelete: () -> Unit,
): List<ConversationSwipeAction> = buildList {
    // Icon and label switch on the current pinned state; the same toggle callback runs either way.
    add(
        ConversationSwipeAction(
            icon = if (conversation.pinned) Icons.Filled.PushPin else Icons.Outlined.PushPin,
            text = if (conversation.pinned) "取消置顶" else "置顶",
            background = Color(0xFF607D8B),
            onClick = onTogglePinned,
        ),
    )
    // Like pinning, only the icon and label depend on the mute state; the toggle callback does not
    // change.
    add(
        ConversationSwipeAction(
            icon = if (conversation.mute) Icons.Filled.Notifications else Icons.Filled.NotificationsOff,
            text = if (conversation.mute) "关闭免扰" else "免打扰",
            background = Color(0xFF5E6AD2),
            onClick = onToggleMuted,
        ),
    )
    // Mark-read appears only for a positive unread count; 0 leaves three actions and a narrower
    // reveal.
    if (conversation.unread > 0) {
        add(
            ConversationSwipeAction(
                icon = Icons.Filled.DoneAll,
                text = "已读",
                background = Color(0xFF07C160),
                onClick = onMarkRead,
            ),
        )
    }
    // Added last, so delete always sits at the far right edge.
    add(
        ConversationSwipeAction(
            icon = Icons.Filled.DeleteOutline,
            text = "删除",
            background = Color(0xFFE53935),
            onClick = onDelete,
        ),
    )
}

@Composable
private fun SwipeActionButton(
    action: ConversationSwipeAction,
    onClick: () -> Unit,
) {
    // The action's own callback runs before the row's close handler, so the row slides shut after
    // every tap.
    Surface(
        modifier = Modifier
            .width(SwipeActionWidth)
            .fillMaxHeight(),
        color = action.background,
        onClick = {
            action.onClick()
            onClick()
        },
    ) {
        Column(
            modifier = Modifier.fillMaxHeight(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The label doubles as the content description, so the icon and the text are announced
            // with the same words.
            Icon(
                imageVector = action.icon,
                contentDescription = action.text,
                tint = Color.White,
                modifier = Modifier.size(20.dp),
            )
            Text(
                text = action.text,
                color = Color.White,
                fontWeight = FontWeight.Medium,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
