/*
 * Draws a small 17dp close icon described as "清除搜索".
 */
package com.telbenex.im.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun SearchClearIcon() {
    // The onSurfaceVariant tint makes the icon more muted than the onSurface-tinted top-bar icons
    // while still following the theme.
    Icon(
        imageVector = Icons.Filled.Close,
        contentDescription = "清除搜索",
        modifier = Modifier.size(17.dp),
        tint = MaterialTheme.colorScheme.onSurfaceVariant
    )
}
