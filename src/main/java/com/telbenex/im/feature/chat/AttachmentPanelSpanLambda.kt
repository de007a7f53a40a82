/*
 * Adapts a per-item span function to the index-based shape of a lazy grid span callback, passing
 * the span scope through unchanged.
 */
package com.telbenex.im.feature.chat

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class AttachmentPanelSpanLambda(
    private val span: (LazyGridItemSpanScope, AttachmentItem) -> GridItemSpan,
    private val items: List<AttachmentItem>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(
        p1: LazyGridItemSpanScope,
        p2: Int,
    ): GridItemSpan {
        // An index outside items throws IndexOutOfBoundsException from the list lookup.
        return span(p1, items[p2])
    }
}
