/*
 * Saves the chat reading position when its effect is disposed, anchoring on the first visible
 * item's key, its scroll offset and whether the list is near the bottom.
 */
package com.telbenex.im.feature.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

private class ReadingPositionDisposer(
    private val enabled: Boolean,
    private val listState: LazyListState,
    private val viewModel: ChatRoomViewModel,
    private val initialBottomScrollDone: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        // Saving waits for the initial bottom scroll, so a list disposed before that leaves the
        // stored position untouched.
        if (enabled &&
            initialBottomScrollDone.value
        ) {
            // Only the first visible item is used as the anchor.
            val identity = listState.layoutInfo.visibleItemsInfo.firstOrNull()?.key as? String
            if (identity != null) {
                viewModel.saveReadingPosition(
                    ChatReadingPosition(
                        identity = identity,
                        offset = listState.firstVisibleItemScrollOffset,
                        atBottom = listState.isNearBottom(1),
                    )
                )
            }
        }
    }
}
