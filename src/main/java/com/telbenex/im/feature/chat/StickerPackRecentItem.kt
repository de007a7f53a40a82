/*
 * Draws the chip for the pseudo pack id "recent". It is shown as selected when the current id
 * matches, and it is enabled only when hasRecent is true. Its click handler is remembered per
 * onSelect callback.
 */
package com.telbenex.im.feature.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class StickerPackRecentItem(
    private val selectedPackId: String,
    private val hasRecent: Boolean,
    private val onSelect: (String) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        val selected = selectedPackId == "recent"
        StickerPackChip(
            label = "最近",
            selected = selected,
            enabled = hasRecent,
            onClick = remember(onSelect) { { onSelect("recent") } }
        )
    }
}
