/*
 * Adapts a per-pack content type function to the index-based form that a lazy list asks for.
 */
package com.telbenex.im.feature.chat

import com.telbenex.im.core.sticker.StickerPack

internal class StickerPackBarContentType(
    private val contentType: (StickerPack) -> Any?,
    private val items: List<StickerPack>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
