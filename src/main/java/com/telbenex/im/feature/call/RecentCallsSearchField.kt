/*
 * Provides the recent-calls search box bound to a shared query state; every edit writes the new
 * text and also resets the shared limit to 50.
 */
package com.telbenex.im.feature.call

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.telbenex.im.ui.components.TelbenexSearchField

@Composable
internal fun RecentCallsSearchField(query: MutableState<String>, limit: MutableIntState) {
    TelbenexSearchField(
        value = query.value,
        onValueChange = remember {
            {
                // Remembered with no keys, this lambda is created once and keeps the first query
                // and limit state objects it captured, even if later calls pass different ones.
                query.value = it
                limit.intValue = 50
            }
        },
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 10.dp),
        placeholder = "搜索联系人姓名",
        containerColor = MaterialTheme.colorScheme.surfaceVariant
    )
}
