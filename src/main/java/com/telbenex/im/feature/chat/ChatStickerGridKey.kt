/*
 * Turns a per-sticker key function into the index-based key that a lazy grid takes.
 */
package com.telbenex.im.feature.chat

import com.telbenex.im.core.sticker.StickerItem

internal class ChatStickerGridKey(
    private val key: (StickerItem) -> Any,
    private val items: List<StickerItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
