/*
 * Renders the mention choice at a lazy list index as a row, passing the selection callback
 * through.
 */
package com.telbenex.im.feature.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class ChatMentionPanelItem(
    private val items: List<MentionChoice>,
    private val onSelect: (Long, String) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        ChatMentionRow(choice = items[index], onSelect = onSelect)
    }
}
