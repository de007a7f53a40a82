/*
 * Sends a sticker in two steps. First it records the sticker as recent and stores the returned key
 * list in the shared state, then it passes the sticker's URL, width and height to the callback.
 */
package com.telbenex.im.feature.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import com.telbenex.im.core.sticker.StickerItem

internal class ChatStickerSendAction(
    private val context: Context,
    private val sticker: StickerItem,
    private val onSelectSticker: (String, Int, Int) -> Unit,
    private val recentKeys: MutableState<List<String>>
) : () -> Unit {
    override fun invoke() {
        recentKeys.value = rememberRecentSticker(context, sticker)
        onSelectSticker(sticker.url, sticker.width, sticker.height)
    }
}
