/*
 * One message menu entry: an icon, a label, a color and the handler run when it is clicked.
 */
package com.telbenex.im.feature.chat

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal data class MessageMenuAction(
    val icon: ImageVector,
    val text: String,
    val color: Color,
    val onClick: () -> Unit,
)
