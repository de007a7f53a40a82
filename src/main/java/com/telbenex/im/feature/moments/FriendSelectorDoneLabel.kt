/*
 * Renders the done-button text from the working set: an empty set shows the bare label, while
 * three selected ids show 完成(3), so the count tracks each toggle.
 */
package com.telbenex.im.feature.moments

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun FriendSelectorDoneLabel(working: MutableState<Set<Long>>, @Suppress("UNUSED_PARAMETER") scope: RowScope) {
    Text(
        text = if (working.value.isEmpty()) "完成" else "完成(${working.value.size})",
        color = MaterialTheme.colorScheme.primary,
    )
}
