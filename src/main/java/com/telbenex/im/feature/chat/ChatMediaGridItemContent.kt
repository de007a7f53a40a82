/*
 * Renders one media grid cell by looking up the asset at the given index and finding its position
 * in the shared selection list. From that position it derives the tile's order badge and a
 * remembered click action. MediaTile receives the asset, type, badge and action.
 */
package com.telbenex.im.feature.chat

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList

private class ChatMediaGridItemContent(
    private val items: List<LocalMediaAsset>,
    private val selected: SnapshotStateList<LocalMediaAsset>,
    private val type: ChatMediaType,
    private val cleanMax: Int,
) : @Composable LazyGridItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        val asset = items[index]
        // Matching on both id and kind keeps an asset of another kind with the same id from
        // counting as selected.
        val selectedIndex = selected.indexOfFirst { it.id == asset.id && it.kind == asset.kind }
        // 1-based position in the selection, or null when not selected
        val order = selectedIndex.takeIf { it >= 0 }?.plus(1)
        // Keying on selectedIndex rebuilds the action whenever the asset's position shifts, so a
        // tap never removes an entry by a stale index.
        val onClick = remember(selectedIndex, selected, type, cleanMax, asset) {
            ChatMediaSelectAction(selectedIndex, selected, type, cleanMax, asset)
        }
        MediaTile(asset, type, order, onClick)
    }
}
