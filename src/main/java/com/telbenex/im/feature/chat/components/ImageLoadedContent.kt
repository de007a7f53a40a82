/*
 * Renders the image once Coil has loaded it. When the payload gives no size, it also publishes the
 * painter's intrinsic size into `decodedSize`, so the caller can size the layout.
 */
package com.telbenex.im.feature.chat.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.geometry.Size
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImageContent
import coil.compose.SubcomposeAsyncImageScope

@Composable
internal fun SubcomposeAsyncImageScope.ImageLoadedContent(
    state: AsyncImagePainter.State.Success,
    hasPayloadSize: Boolean,
    decodedSize: MutableState<Size>,
) {
    // Without a size in the payload, remember the decoded image size for layout
    if (!hasPayloadSize) {
        val intrinsicSize = painter.intrinsicSize
        // This guard rejects NaN, infinite and zero sizes, such as an unspecified intrinsic size.
        // It also skips a size that is already stored, so recompositions after the first write
        // change nothing.
        if (
            intrinsicSize.width.isFinite() &&
            intrinsicSize.height.isFinite() &&
            intrinsicSize.width > 0f &&
            intrinsicSize.height > 0f &&
            intrinsicSize != decodedSize.value
        ) {
            // The write runs in `SideEffect`, so the state changes only after this composition has
            // been applied, not while it is running.
            SideEffect { decodedSize.value = intrinsicSize }
        }
    }
    SubcomposeAsyncImageContent()
}
