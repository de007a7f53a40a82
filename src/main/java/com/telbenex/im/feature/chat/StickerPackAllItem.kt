/*
 * Draws the always-enabled chip for the pseudo pack id "all", shown as selected when the current
 * id equals that value. Its click handler is remembered per onSelect callback.
 */
package com.telbenex.im.feature.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class StickerPackAllItem(
    private val selectedPackId: String,
    private val onSelect: (String) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        val selected = selectedPackId == "all"
        StickerPackChip(
            label = "全部",
            selected = selected,
            enabled = true,
            onClick = remember(onSelect) { { onSelect("all") } }
        )
    }
}
