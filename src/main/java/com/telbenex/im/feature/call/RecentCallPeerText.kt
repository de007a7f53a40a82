/*
 * Shows the call peer's name, using 用户 plus the uid when the name is null or blank, and uses the
 * error color when the outcome is exactly 未接.
 */
package com.telbenex.im.feature.call

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.telbenex.im.domain.model.RecentCall

@Composable
internal fun RecentCallPeerText(row: RecentCall) {
    val peer = row.peerName?.takeIf(String::isNotBlank) ?: "用户${row.peerUid}"
    Text(
        peer,
        color = if (row.outcome == "未接") {
            MaterialTheme.colorScheme.error
        } else {
            MaterialTheme.colorScheme.onSurface
        }
    )
}
