/*
 * Draws a 24dp horizontal three-dot icon described as "更多".
 */
package com.telbenex.im.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun ChatTopBarMoreIcon() {
    // The onSurface tint follows the light and dark themes. At 24dp it is 2dp larger than the 22dp
    // back arrows.
    Icon(
        imageVector = Icons.Filled.MoreHoriz,
        contentDescription = "更多",
        modifier = Modifier.size(24.dp),
        tint = MaterialTheme.colorScheme.onSurface
    )
}
