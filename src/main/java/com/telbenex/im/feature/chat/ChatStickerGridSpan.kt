/*
 * Adapts a per-sticker span function to the lazy grid's index-based span lambda. The span scope is
 * passed through unchanged, so the function can still read it.
 */
package com.telbenex.im.feature.chat

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.telbenex.im.core.sticker.StickerItem

private class ChatStickerGridSpan(
    private val span: (LazyGridItemSpanScope, StickerItem) -> GridItemSpan,
    private val items: List<StickerItem>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        return span(scope, items[index])
    }
}
