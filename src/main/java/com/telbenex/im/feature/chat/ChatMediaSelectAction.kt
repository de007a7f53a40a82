/*
 * Toggles one asset in the shared selection list when a tile is tapped. A non-negative index
 * removes that entry. Otherwise the asset is appended while the list is below cleanMax.
 */
package com.telbenex.im.feature.chat

import androidx.compose.runtime.snapshots.SnapshotStateList

internal class ChatMediaSelectAction(
    private val index: Int,
    private val selected: SnapshotStateList<LocalMediaAsset>,
    private val type: ChatMediaType,
    private val cleanMax: Int,
    private val asset: LocalMediaAsset,
) : () -> Unit {
    override fun invoke() {
        // The index is the position captured when the action was built, so it must still point at
        // this asset.
        if (index >= 0) {
            selected.removeAt(index)
        } else {
            // A single-video picker replaces the current pick instead of adding to it
            if (type == ChatMediaType.Video && cleanMax == 1) {
                selected.clear()
            }
            // The cap keeps the list at most cleanMax long: with cleanMax 9 and nine picks, a tap
            // adds nothing.
            if (selected.size < cleanMax) {
                selected.add(asset)
            }
        }
    }
}
