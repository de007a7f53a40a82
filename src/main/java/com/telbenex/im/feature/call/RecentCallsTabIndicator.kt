/*
 * Draws a 2.2 dp underline in the primary color, offset to the position of the selected tab.
 */
package com.telbenex.im.feature.call

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TabPosition
import androidx.compose.material3.TabRowDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun RecentCallsTabIndicator(positions: List<TabPosition>, tabIndex: Int) {
    // positions[tabIndex] throws if tabIndex falls outside the list, so it must stay below the
    // number of tabs.
    TabRowDefaults.SecondaryIndicator(
        modifier = with(TabRowDefaults) { Modifier.tabIndicatorOffset(positions[tabIndex]) },
        height = 2.2.dp,
        color = MaterialTheme.colorScheme.primary
    )
}
