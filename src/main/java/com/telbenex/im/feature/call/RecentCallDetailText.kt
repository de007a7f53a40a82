/*
 * Builds a single detail line for a call: 视频 or 语音, then direction and outcome joined by " · ",
 * plus a duration only when it is positive.
 */
package com.telbenex.im.feature.call

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.telbenex.im.domain.model.RecentCall

@Composable
internal fun RecentCallDetailText(row: RecentCall) {
    Text(
        buildString {
            append(if (row.video) "视频" else "语音")
            append(" · ")
            append(row.direction)
            append(" · ")
            append(row.outcome)
            if (row.duration > 0) {
                append(" · ")
                // A duration of 125 becomes 2:05; padStart keeps the remainder at two digits, and
                // 0 or less skips the whole segment.
                append("${row.duration / 60}:${(row.duration % 60).toString().padStart(2, '0')}")
            }
        }
    )
}
