package com.telbenex.im.ui.components

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shows the text "取消" with theme colors and type.
 */
@Composable
fun FriendPickerComponentsLambda1() {
    Text(
        text = "取消",
        color = MaterialTheme.colorScheme.onSurface,
        style = MaterialTheme.typography.bodyMedium
    )
}
