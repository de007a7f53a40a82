/*
 * Draws a one-row notice strip with a shield icon, the given text and, only when closable is true,
 * a close button that calls onDismiss. The banner keeps no state of its own, so whether it is
 * shown at all, and when it goes away, is decided by the caller.
 */
package com.telbenex.im.feature.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** The safety notice under the chat bar (fraud warnings and the like); closable ones get an ×. */
@Composable
fun FriendSafetyBanner(onDismiss: () -> Unit, content: String, closable: Boolean) {
    Row(
        Modifier.fillMaxWidth().background(Color(0xFFFFF4E5)).padding(start = 12.dp, top = 6.dp, bottom = 6.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null content description keeps screen readers off the decorative shield, so only the
        // notice text and the close button are read.
        Icon(Icons.Filled.Shield, contentDescription = null, tint = Color(0xFFE67E22), modifier = Modifier.size(18.dp))
        // weight(1f) gives the text all width left between the icon and the optional button, so
        // long notices wrap rather than push the button out of the row.
        Text(content, style = MaterialTheme.typography.bodySmall, color = Color(0xFF8A4B08), modifier = Modifier.weight(1f).padding(horizontal = 8.dp))
        // Without closable no button is drawn, and the banner stays until the caller stops
        // composing it.
        if (closable) {
            IconButton(onClick = onDismiss, modifier = Modifier.size(32.dp)) {
                Icon(Icons.Filled.Close, contentDescription = "关闭提示", tint = Color(0xFF8A4B08), modifier = Modifier.size(16.dp))
            }
        }
    }
}
