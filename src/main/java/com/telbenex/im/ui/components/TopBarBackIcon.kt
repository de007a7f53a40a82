package com.telbenex.im.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Tinted with onSurface, so it follows the light and dark themes. It is identical to
 * ChatTopBarBackIcon, so keep the two in step.
 */
@Composable
fun TopBarBackIcon() {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "返回",
        modifier = Modifier.size(22.dp),
        tint = MaterialTheme.colorScheme.onSurface
    )
}
