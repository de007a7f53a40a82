/*
 * Turns a per-message span function into the index-based form that lazy grids call. It passes the
 * span scope through unchanged and reads the message at items[index]; an index outside items
 * throws.
 */
package com.telbenex.im.feature.saved

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.telbenex.im.domain.model.Message

private class SavedMessageGridSpan(
    private val span: (LazyGridItemSpanScope, Message) -> GridItemSpan,
    private val items: List<Message>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
