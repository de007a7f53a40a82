package com.telbenex.im.feature.chat

import androidx.compose.runtime.MutableState

import com.telbenex.im.domain.model.PinnedMessage

/**
 * Clears the action pin first, then hands the captured pin to the locate callback, so the
 * selection resets before locating.
 */
private class PinnedLocateMenuAction(
    private val locate: (PinnedMessage) -> Unit,
    private val pin: PinnedMessage,
    private val actionPin: MutableState<Long?>,
) : () -> Unit {
    override fun invoke() { actionPin.value = null; locate(pin) }
}
