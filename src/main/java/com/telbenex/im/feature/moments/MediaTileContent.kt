/*
 * Shows one attached image through ImageTile.
 */
package com.telbenex.im.feature.moments

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp

@Composable
internal fun MediaTileContent(
    uri: Uri,
    tileSize: Dp,
    enabled: Boolean,
    onRemoveImage: (Uri) -> Unit,
) {
    ImageTile(
        uri = uri,
        tileSize = tileSize,
        enabled = enabled,
        onRemove = { onRemoveImage(uri) },
    )
}
