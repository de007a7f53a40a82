/*
 * Draws a background highlight behind a message, animating between the jump highlight color and
 * transparent whenever the active flag changes.
 */
package com.telbenex.im.feature.chat

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color

private val JumpHighlightColor = Color(0x59FFEB3B)

fun Modifier.messageJumpHighlight(active: Boolean): Modifier = composed {
    // Each change of active starts a 220 ms tween from the current color, so toggling mid-fade
    // reverses smoothly.
    val color by animateColorAsState(
        targetValue = if (active) JumpHighlightColor else Color.Transparent,
        animationSpec = tween(220),
        label = "messageJumpHighlight",
    )
    drawBehind { drawRect(color) }
}
