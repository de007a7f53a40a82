/*
 * Both panel flags are cleared together on every tap, so neither panel stays open after the
 * message area is touched.
 */
package com.telbenex.im.feature.chat

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.platform.SoftwareKeyboardController

// A tap on the message area hides the keyboard and closes the emoji and attachment panels.
internal class TapToDismissPanels(
    private val keyboardController: SoftwareKeyboardController?,
    private val showEmojiPanel: MutableState<Boolean>,
    private val showAttachPanel: MutableState<Boolean>
) : PointerInputEventHandler {
    /**
     * detectTapGestures keeps handling gestures until the pointer input coroutine is cancelled, so
     * one invoke covers every tap. With a null keyboard controller, the panels still close.
     */
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(
            onTap = {
                keyboardController?.hide()
                showEmojiPanel.value = false
                showAttachPanel.value = false
            }
        )
    }
}
