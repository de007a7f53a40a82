/*
 * Turns a per-pack key function into the index-based key that a lazy list takes.
 */
package com.telbenex.im.feature.chat

import com.telbenex.im.core.sticker.StickerPack

private class StickerPackBarKey(
    private val key: (StickerPack) -> Any,
    private val items: List<StickerPack>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
