/*
 * Holds the icon, label, color and click action for one chat attachment option.
 */
package com.telbenex.im.feature.chat

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal data class AttachmentItem(
    val icon: ImageVector,
    val text: String,
    val color: Color,
    val onClick: () -> Unit,
)
