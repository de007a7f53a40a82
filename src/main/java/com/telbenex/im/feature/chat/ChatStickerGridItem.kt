/*
 * Draws one sticker grid cell. It looks up the sticker at the index and builds a preview action
 * and a send action for it. These actions write the shared preview and recent-keys states that the
 * caller passed in.
 */
package com.telbenex.im.feature.chat

import android.content.Context
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.telbenex.im.core.sticker.StickerItem

internal class ChatStickerGridItem(
    private val items: List<StickerItem>,
    private val context: Context,
    private val onSelectSticker: (String, Int, Int) -> Unit,
    private val previewSticker: MutableState<StickerItem?>,
    private val recentKeys: MutableState<List<String>>
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val item = items[index]
        StickerGridItem(
            sticker = item,
            onPreview = remember(item) { ChatStickerPreviewAction(item, previewSticker) },
            onSend = remember(context, item, onSelectSticker) {
                ChatStickerSendAction(context, item, onSelectSticker, recentKeys)
            }
        )
    }
}
