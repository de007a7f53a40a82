package com.telbenex.im.feature.chat

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

import com.telbenex.im.domain.model.PinnedMessage
import com.telbenex.im.domain.model.editText

/**
 * Clears the action pin, then copies the text that editText produces for the pin's message to the
 * clipboard.
 */
private class PinnedCopyAction(
    private val clipboard: ClipboardManager,
    private val pin: PinnedMessage,
    private val actionPin: MutableState<Long?>,
) : () -> Unit {
    /**
     * The selection is cleared before copying, so it resets even if setText throws.
     */
    override fun invoke() { actionPin.value = null; clipboard.setText(AnnotatedString(pin.message.editText())) }
}
