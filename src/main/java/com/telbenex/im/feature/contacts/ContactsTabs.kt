/*
 * Emits two tabs that share one MutableIntState. Clicking a tab writes that tab's index into it.
 * Each tab reads the value to set its selected flag, label color and weight, so both recompose
 * when the value changes.
 */
package com.telbenex.im.feature.contacts

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.text.font.FontWeight
import com.telbenex.im.ui.theme.telegramBlue

@Composable
internal fun ContactsTabs(selectedTab: MutableIntState) {
    // Index 0: when selected, the label turns blue and medium weight; otherwise it uses
    // onSurfaceVariant and normal weight.
    Tab(
        selected = selectedTab.intValue == 0,
        onClick = { selectedTab.intValue = 0 },
        text = {
            Text(
                text = "好友",
                color = if (selectedTab.intValue == 0) telegramBlue else MaterialTheme.colorScheme.onSurfaceVariant,
                fontWeight = if (selectedTab.intValue == 0) FontWeight.Medium else FontWeight.Normal,
            )
        },
    )
    // Index 1, styled by the same rule as the first tab.
    Tab(
        selected = selectedTab.intValue == 1,
        onClick = { selectedTab.intValue = 1 },
        text = {
            Text(
                text = "群聊",
                color = if (selectedTab.intValue == 1) telegramBlue else MaterialTheme.colorScheme.onSurfaceVariant,
                fontWeight = if (selectedTab.intValue == 1) FontWeight.Medium else FontWeight.Normal,
            )
        },
    )
}
