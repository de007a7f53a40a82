/*
 * Collects a flow of message identities. For each identity found in pagerGallery, it calls the
 * current selected callback with that message. Null or unknown identities are ignored.
 */
package com.telbenex.im.feature.chat

import androidx.compose.runtime.State
import com.telbenex.im.domain.model.Message
import kotlinx.coroutines.flow.FlowCollector

internal class ChatRoomScreenImagePreviewEmitter(
    private val pagerGallery: State<List<Message>>,
    private val selectedCallbackDelegate: State<(Message) -> Unit>,
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        val previewMessage = pagerGallery.value.firstOrNull { it.identity == value } ?: return
        selectedCallbackDelegate.value(previewMessage)
    }
}
