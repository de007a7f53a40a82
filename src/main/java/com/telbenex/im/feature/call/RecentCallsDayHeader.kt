/*
 * Labels a date group in the recent-calls list, showing 今天 or 昨天 when the day string equals today
 * or yesterday formatted with the same SimpleDateFormat, otherwise the day itself.
 */
package com.telbenex.im.feature.call

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

@Composable
internal fun LazyItemScope.RecentCallsDayHeader(format: SimpleDateFormat, day: String) {
    val today = format.format(Date())
    // Yesterday comes from the device clock and default calendar on each composition; matching is
    // plain string equality, so day must be produced by this same format.
    val yesterday = Calendar.getInstance().apply { add(Calendar.DATE, -1) }.time
    Text(
        when (day) {
            today -> "今天"
            format.format(yesterday) -> "昨天"
            else -> day
        },
        Modifier.padding(12.dp),
        style = MaterialTheme.typography.labelLarge
    )
}
