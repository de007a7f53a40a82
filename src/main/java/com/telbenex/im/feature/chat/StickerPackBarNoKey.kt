/*
 * A pack-to-key function that returns null for every pack.
 */
package com.telbenex.im.feature.chat

import com.telbenex.im.core.sticker.StickerPack

private object StickerPackBarNoKey : (StickerPack) -> Any? {
    override fun invoke(item: StickerPack): Any? = null
}
