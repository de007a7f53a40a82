package com.telbenex.im.feature.chat

import androidx.compose.runtime.MutableState

import com.telbenex.im.domain.model.Message
import com.telbenex.im.domain.model.PinnedMessage

/**
 * Sets the action pin to this pin's id whenever invoked; the id comes from the captured pin, not
 * the message argument.
 */
private class PinnedLocateAction(
    private val pin: PinnedMessage,
    private val actionPin: MutableState<Long?>,
) : (Message) -> Unit {
    override fun invoke(it: Message) { actionPin.value = pin.id }
}
