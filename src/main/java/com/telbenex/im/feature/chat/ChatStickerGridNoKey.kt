/*
 * A sticker-to-key function that returns null for every sticker.
 */
package com.telbenex.im.feature.chat

import com.telbenex.im.core.sticker.StickerItem

private object ChatStickerGridNoKey : (StickerItem) -> Any? {
    override fun invoke(item: StickerItem): Any? = null
}
