/*
 * Renders a full-width row with a single text button that shows where a saved item came from
 * (sender and conversation) and calls open when tapped.
 */
package com.telbenex.im.feature.saved

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.telbenex.im.domain.model.SavedOrigin

@Composable
fun SavedSourceLabel(origin: SavedOrigin, enabled: Boolean, alignEnd: Boolean = true, open: () -> Unit) {
    // alignEnd picks End or Start arrangement, so the button sits at the right or left edge of the
    // padded full-width row.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
        horizontalArrangement = if (alignEnd) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // open is passed through as onClick; with enabled false the button takes no taps and shows
        // its disabled style.
        TextButton(onClick = open, enabled = enabled) {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // A blank senderName (empty or whitespace only) falls back to the uid, e.g.
                // senderUid 42 gives the prefix followed by 用户42.
                Text(
                    "来自：" + origin.senderName.ifBlank { "用户${origin.senderUid}" },
                    maxLines = 1,
                    style = MaterialTheme.typography.labelMedium,
                )
                // A blank conversationTitle is replaced by fixed text before the suffix is
                // appended; maxLines = 1 keeps each label on one line.
                Text(
                    (origin.conversationTitle.ifBlank { "原聊天" }) + " · 打开聊天",
                    maxLines = 1,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}
