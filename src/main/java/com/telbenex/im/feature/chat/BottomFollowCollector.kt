package com.telbenex.im.feature.chat

import androidx.compose.foundation.lazy.LazyListState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/**
 * Keeps the list anchored at its bottom when the viewport height changes.
 *
 * The list is scrolled back to the bottom only while the user was at the bottom and no animation
 * is running; otherwise the bottom state is just refreshed.
 */
private class BottomFollowCollector(
    private val lastHeight: Ref.IntRef,
    private val atBottom: Ref.BooleanRef,
    private val listState: LazyListState,
) : FlowCollector<Triple<Int, Boolean, Boolean>> {
    override suspend fun emit(value: Triple<Int, Boolean, Boolean>) {
        val height = value.first
        val initialScrollFailed = value.second
        val animating = value.third
        // A last height of zero means no height has been recorded yet, so the first measurement
        // never scrolls.
        if (
            height != lastHeight.element &&
            lastHeight.element > 0 &&
            atBottom.element &&
            !animating
        ) {
            listState.scrollToChatBottom()
            // Re-read after the scroll, because the list may still be able to scroll forward.
            atBottom.element = !listState.canScrollForward
        } else {
            // Here the bottom flag depends on whether the initial scroll failed and on the scroll position.
            atBottom.element = !initialScrollFailed && !listState.canScrollForward
        }
        lastHeight.element = height
    }
}
