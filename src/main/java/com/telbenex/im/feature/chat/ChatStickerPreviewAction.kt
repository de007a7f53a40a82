/*
 * When invoked, sets the shared preview state to this sticker, so whatever observes that state
 * shows it.
 */
package com.telbenex.im.feature.chat

import androidx.compose.runtime.MutableState
import com.telbenex.im.core.sticker.StickerItem

internal class ChatStickerPreviewAction(
    private val sticker: StickerItem,
    private val previewSticker: MutableState<StickerItem?>
) : () -> Unit {
    override fun invoke() {
        previewSticker.value = sticker
    }
}
