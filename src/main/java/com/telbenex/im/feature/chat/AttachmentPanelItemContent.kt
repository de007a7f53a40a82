/*
 * Renders one grid cell by index: it looks up items[p2] and shows ChatAttachmentAction with the
 * enabled flag shared by all cells.
 */
package com.telbenex.im.feature.chat

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

internal class AttachmentPanelItemContent(
    private val items: List<AttachmentItem>,
    private val enabled: Boolean,
) {
    @Composable
    operator fun invoke(
        p1: LazyGridItemScope,
        p2: Int,
    ) {
        val item = items[p2]
        ChatAttachmentAction(item, enabled)
    }
}
