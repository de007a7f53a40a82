/*
 * Renders the load-more footer from uiState.
 */
package com.telbenex.im.feature.moments

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class MomentsLoadMoreItemContent(
    private val uiState: androidx.compose.runtime.State<com.telbenex.im.feature.moments.MomentsUiState>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // hasMore is true only for a non-null, non-blank nextCursor, so a null or blank cursor
        // marks the last page.
        MomentsLoadMoreRow(hasMore = !uiState.value.nextCursor.isNullOrBlank(), loadingMore = uiState.value.loadingMore)
    }
}
