/*
 * Draws a fixed white 22dp auto-mirrored back arrow whose "返回" description is what accessibility
 * services read out.
 */
package com.telbenex.im.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun AvatarChangeComponentsLambda1() {
    // The tint is hard-coded white, so this icon does not follow theme colors the way the
    // onSurface-tinted back icons do.
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "返回",
        modifier = Modifier.size(22.dp),
        tint = Color.White
    )
}
