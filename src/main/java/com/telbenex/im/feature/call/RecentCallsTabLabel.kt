/*
 * Renders a tab title in medium weight when its index equals the selected index, otherwise in
 * normal weight.
 */
package com.telbenex.im.feature.call

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun RecentCallsTabLabel(label: String, tabIndex: Int, index: Int) {
    Text(
        text = label,
        fontWeight = if (tabIndex == index) FontWeight.Medium else FontWeight.Normal
    )
}
