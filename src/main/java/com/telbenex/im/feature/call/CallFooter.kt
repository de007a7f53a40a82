/*
 * Footer under the recent-call list: it raises a shared display limit in steps of 50 or, once
 * every filtered row fits, shows the total count.
 */
package com.telbenex.im.feature.call

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.telbenex.im.domain.model.RecentCall

/** Shows 50 more rows while the filtered list is longer than the limit, else the total. */
@Composable
internal fun CallFooter(filtered: List<RecentCall>, limitState: MutableIntState) {
    // Example: 120 calls with limit 50 show the button; two taps raise the limit to 150, which is
    // not below 120, so the footer becomes the count of 120. An empty list shows nothing.
    if (filtered.size > limitState.intValue) {
        TextButton(onClick = { limitState.intValue += 50 }, modifier = Modifier.fillMaxWidth()) {
            Text("加载更多")
        }
    } else if (filtered.isNotEmpty()) {
        Text(
            "共 ${filtered.size} 条通话记录",
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
