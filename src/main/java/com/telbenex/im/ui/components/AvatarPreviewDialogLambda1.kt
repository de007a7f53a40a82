/*
 * Draws a fixed white 28dp filled cancel icon with the description "关闭".
 */
package com.telbenex.im.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun AvatarPreviewDialogLambda1() {
    // The tint is hard-coded white, so this icon keeps its color in both light and dark themes.
    Icon(
        imageVector = Icons.Filled.Cancel,
        contentDescription = "关闭",
        modifier = Modifier.size(28.dp),
        tint = Color.White
    )
}
