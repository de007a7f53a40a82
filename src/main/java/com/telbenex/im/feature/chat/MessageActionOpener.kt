/*
 * Sets the shared action state to the bound message together with the window bounds stored under
 * its identity, unless selection mode is on.
 */
package com.telbenex.im.feature.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Rect
import com.telbenex.im.domain.model.Message

internal class MessageActionOpener(
    private val msg: Message,
    private val messageBounds: SnapshotStateMap<String, Rect>,
    private val selectionMode: MutableState<Boolean>,
    private val actionMessage: MutableState<MessageActionState?>
) : (Message) -> Unit {
    override fun invoke(it: Message) {
        if (selectionMode.value) return
        // The bounds are null when no layout has yet been recorded for this identity, since a
        // missing map key yields null.
        actionMessage.value = MessageActionState(msg, messageBounds[msg.identity])
    }
}
