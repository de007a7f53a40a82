/*
 * Renders the list's trailing load-more row from the current UI state. It reads the cursor and
 * loading flag from state on each run, so it recomposes when that state changes. It hands the row
 * a MomentNotifyLoadMoreAction that is remembered and re-created only when a different view model
 * instance arrives.
 */
package com.telbenex.im.feature.moments

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

// Footer item of the list: shows the "load more" row while a next cursor exists.
internal class MomentNotifyLoadMoreItem(
    private val viewModel: MomentNotifyViewModel,
    private val state: State<MomentNotifyUiState>,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override operator fun invoke(
        scope: LazyItemScope,
        composer: Composer,
        changed: Int,
    ) {
        // Skips the body only when the caller's flags, masked with 0x11, equal 16 and the composer
        // reports that it may skip.
        if ((changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                291348501,
                changed,
                -1,
                "com.telbenex.im.feature.moments.MomentNotifyScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MomentNotifyScreen.kt:107)",
            )
        }
        // A null, empty or whitespace-only cursor means there is nothing more to load, so a cursor
        // of " " gives false.
        val hasMore = !state.value.nextCursor.isNullOrBlank()
        val loadingMore = state.value.loadingMore
        composer.startReplaceGroup(1350915288)
        // The view model is compared by instance, not by equals.
        val changedInstance = composer.changedInstance(viewModel)
        var remembered = composer.rememberedValue()
        if (changedInstance || remembered === Composer.Empty) {
            remembered = MomentNotifyLoadMoreAction(viewModel)
            composer.updateRememberedValue(remembered)
        }
        @Suppress("UNCHECKED_CAST")
        val onLoadMore = remembered as () -> Unit
        composer.endReplaceGroup()
        NotifyLoadMoreRow(hasMore, loadingMore, onLoadMore, composer, 0)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
