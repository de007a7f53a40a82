/*
 * Holds one sticker's pack, id and URL, with a default size of 512 by 512.
 */
package com.telbenex.im.core.sticker

data class StickerItem(
    val packId: String,
    val stickerId: String,
    val url: String,
    val width: Int = 512,
    val height: Int = 512,
)
