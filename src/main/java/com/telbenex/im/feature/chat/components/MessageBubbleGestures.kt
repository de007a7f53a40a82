/*
 * Adds tap and long-press handling to chat message bubbles, either as a modifier or through a Box
 * host that wraps any content. The host only passes its flag and callbacks on to the modifier, so
 * both routes behave the same.
 */
package com.telbenex.im.feature.chat.components

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

fun Modifier.messageBubbleGestures(
    enabled: Boolean = true,
    onClick: () -> Unit = {},
    onLongClick: () -> Unit = {},
): Modifier =
    if (!enabled) {
        // When disabled, the receiver comes back unchanged, so no clickable semantics, ripple or
        // callbacks are attached.
        this
    } else {
        this.combinedClickable(
            onLongClick = onLongClick,
            onClick = onClick,
        )
    }

@Composable
fun MessageBubbleGestureHost(
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit = {},
    onLongClick: () -> Unit = {},
    content: @Composable () -> Unit,
) {
    Box(
        modifier =
            modifier.messageBubbleGestures(
                enabled = enabled,
                onClick = onClick,
                onLongClick = onLongClick,
            ),
    ) {
        content()
    }
}
