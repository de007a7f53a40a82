/*
 * Bundles the icon, label, background colour and click callback for one conversation swipe action.
 */
package com.telbenex.im.feature.chat

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal data class ConversationSwipeAction(
    val icon: ImageVector,
    val text: String,
    val background: Color,
    val onClick: () -> Unit,
)
