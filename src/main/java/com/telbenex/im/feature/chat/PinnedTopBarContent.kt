/*
 * Draws a top bar with back navigation whose title shows the number of items in the pin
 * collection, and a refresh button in its actions slot.
 */
package com.telbenex.im.feature.chat

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

import com.telbenex.im.domain.model.PinCollection
import com.telbenex.im.ui.components.TelbenexBackTopBar

internal class PinnedTopBarContent(
    private val collection: PinCollection,
    private val dismiss: () -> Unit,
    private val refresh: () -> Unit,
    private val busy: Boolean,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The title uses collection.items.size, so a collection with three items shows 3 before
        // the fixed text.
        TelbenexBackTopBar(title = "${collection.items.size} 条置顶消息", onBack = dismiss) {
            // Refresh is disabled while a load is in progress
            IconButton(onClick = refresh, enabled = !busy) {
                // The icon has no content description.
                Icon(Icons.Filled.Refresh, contentDescription = null)
            }
        }
    }
}
