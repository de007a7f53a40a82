/*
 * Adapts a per-sticker content type function to the index-based form that a lazy grid asks for.
 */
package com.telbenex.im.feature.chat

import com.telbenex.im.core.sticker.StickerItem

internal class ChatStickerGridContentType(
    private val contentType: (StickerItem) -> Any?,
    private val items: List<StickerItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
