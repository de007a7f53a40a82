/*
 * Wraps AddMediaTile, forwarding tile size, current media count and the add callback unchanged.
 */
package com.telbenex.im.feature.moments

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp

@Composable
internal fun AddMediaTileContent(
    tileSize: Dp,
    mediaCount: Int,
    onAdd: () -> Unit,
) {
    AddMediaTile(
        tileSize = tileSize,
        mediaCount = mediaCount,
        onAdd = onAdd,
    )
}
