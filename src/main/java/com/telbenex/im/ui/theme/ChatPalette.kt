/*
 * Holds one chat look's colors and wallpaper opacities; caption, text and opacities default to
 * light-preset values.
 */
package com.telbenex.im.ui.theme

import androidx.compose.ui.graphics.Color

data class ChatPalette(
    val background: Color,
    val outgoing: Color,
    val incoming: Color,
    val accent: Color,
    val caption: Color = Color(0xFF5D6871),
    val text: Color = Color(0xFF151515),
    val patternOpacity: Float = 0.10f,
    val dotOpacity: Float = 0.07f,
)
