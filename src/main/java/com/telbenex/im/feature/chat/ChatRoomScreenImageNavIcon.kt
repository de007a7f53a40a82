/*
 * Draws the back-arrow icon for moving to the previous image. It is white when index is above 0
 * and gray on the first image, index 0.
 */
package com.telbenex.im.feature.chat

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal class ChatRoomScreenImageNavIcon(
    private val index: Int,
) {
    @Composable
    operator fun invoke() {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "上一张", tint = if (index > 0) Color.White else Color.Gray)
    }
}
