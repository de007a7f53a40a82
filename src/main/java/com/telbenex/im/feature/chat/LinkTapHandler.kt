/*
 * Stores a tapped link URL in shared state for the chat screen to handle.
 */
package com.telbenex.im.feature.chat

import androidx.compose.runtime.MutableState

internal class LinkTapHandler(
    private val pendingLinkUrl: MutableState<String?>
) : (String) -> Unit {
    override fun invoke(url: String) {
        pendingLinkUrl.value = url
    }
}
