/*
 * Shows a rounded progress badge while history loads, but only once loading has stayed true past
 * the grace period. The LaunchedEffect keyed on loading restarts on every change, resets visible,
 * and waits before setting it. A 200 ms load cancels the delay, so nothing appears. A 1 s load
 * shows the badge from 300 ms to 1 s.
 */
package com.telbenex.im.feature.chat

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

private const val CHAT_HISTORY_LOADING_GRACE_MS = 300L

/**
 * 历史请求超过 300ms 才显示加载提示。
 */
@Composable
internal fun ChatHistoryLoadingIndicator(
    loading: Boolean,
    modifier: Modifier = Modifier,
) {
    var visible by remember { mutableStateOf(false) }

    LaunchedEffect(loading) {
        // Resetting first means a new load always waits out the full delay, even if the badge was
        // shown for the previous one.
        visible = false
        if (loading) {
            // If loading turns false during this delay, the effect restarts and this coroutine is
            // cancelled before visible is set.
            delay(CHAT_HISTORY_LOADING_GRACE_MS)
            visible = true
        }
    }

    // Testing loading too hides the badge in the same composition where loading turns false,
    // before the restarted effect clears visible.
    if (loading && visible) {
        Surface(
            modifier = modifier.padding(top = 8.dp),
            shape = CircleShape,
            color = MaterialTheme.colorScheme.surface,
            shadowElevation = 2.dp,
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    strokeWidth = 2.dp,
                )
                Text(
                    text = "正在加载历史消息",
                    modifier = Modifier.padding(start = 8.dp),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
