/*
 * When invoked, selects a pack by passing its packId to the callback.
 */
package com.telbenex.im.feature.chat

import com.telbenex.im.core.sticker.StickerPack

internal class StickerPackSelectAction(
    private val onSelect: (String) -> Unit,
    private val pack: StickerPack
) : () -> Unit {
    override fun invoke() {
        onSelect(pack.packId)
    }
}
