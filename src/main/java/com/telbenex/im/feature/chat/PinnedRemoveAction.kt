package com.telbenex.im.feature.chat

import androidx.compose.runtime.MutableState

import com.telbenex.im.domain.model.PinnedMessage

/**
 * Clears the action pin and marks only this pin for removal.
 */
private class PinnedRemoveAction(
    private val pin: PinnedMessage,
    private val actionPin: MutableState<Long?>,
    private val removing: MutableState<List<Long>>,
) : () -> Unit {
    override fun invoke() {
        actionPin.value = null
        // Assigns a new one-element list, so any earlier pending ids are replaced.
        removing.value = listOf(pin.id)
    }
}
