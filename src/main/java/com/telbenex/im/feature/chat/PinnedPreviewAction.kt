package com.telbenex.im.feature.chat

import com.telbenex.im.domain.model.Message

/**
 * Forwards each received message unchanged to the wrapped preview callback.
 */
private class PinnedPreviewAction(private val preview: (Message) -> Unit) : (Message) -> Unit {
    override fun invoke(it: Message) = preview(it)
}
