/*
 * Draws the selected tab's 2.2 dp blue underline, placed at the tab position picked by the shared
 * selected index.
 */
package com.telbenex.im.feature.contacts

import androidx.compose.material3.TabPosition
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.TabRowDefaults.tabIndicatorOffset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telbenex.im.ui.theme.telegramBlue

@Composable
internal fun ContactsTabIndicator(
    positions: List<TabPosition>,
    selectedTab: MutableIntState,
) {
    TabRowDefaults.SecondaryIndicator(
        modifier = Modifier.tabIndicatorOffset(positions[selectedTab.intValue]),
        height = 2.2.dp,
        color = telegramBlue,
    )
}
