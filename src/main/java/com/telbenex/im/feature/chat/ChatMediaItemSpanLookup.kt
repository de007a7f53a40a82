/*
 * Adapts an item-based span function to the grid's index-based span lookup. The index is resolved
 * through items, and the span scope is passed on unchanged.
 */
package com.telbenex.im.feature.chat

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class ChatMediaItemSpanLookup(
    private val span: (LazyGridItemSpanScope, Any) -> GridItemSpan,
    private val items: List<Any>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
