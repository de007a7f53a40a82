package com.telbenex.im.feature.chat

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.telbenex.im.domain.model.Message

@Composable
internal fun ImagePreviewNextIcon(
    index: Int,
    gallery: List<Message>
) {
    // Tinted gray once index reaches gallery.lastIndex, so the last image or an empty gallery
    // shows no next image.
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowForward,
        contentDescription = "下一张",
        tint = if (index < gallery.lastIndex) Color.White else Color.Gray
    )
}
