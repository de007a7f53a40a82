/*
 * Groups a pack's stickers with its title and a cover URL, which may be empty.
 */
package com.telbenex.im.core.sticker

data class StickerPack(
    val packId: String,
    val title: String,
    val coverUrl: String,
    val stickers: List<StickerItem>,
)
