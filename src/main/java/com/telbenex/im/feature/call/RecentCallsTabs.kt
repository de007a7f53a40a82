/*
 * Emits two tabs, 全部 and 未接; a click sets the shared missed flag and resets the limit to 50, while
 * highlighting follows the tabIndex passed in, not the flag.
 */
package com.telbenex.im.feature.call

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun RecentCallsTabs(tabIndex: Int, missed: MutableState<Boolean>, limit: MutableIntState) {
    listOf("全部", "未接").forEachIndexed { index, label ->
        Tab(
            selected = tabIndex == index,
            onClick = remember(index) {
                {
                    // Only index 1, the 未接 tab, turns the flag on; remember(index) keeps one
                    // callback per tab across recompositions.
                    missed.value = index == 1
                    limit.intValue = 50
                }
            },
            text = {
                RecentCallsTabLabel(label, tabIndex, index)
            },
            selectedContentColor = MaterialTheme.colorScheme.primary,
            unselectedContentColor = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
