/*
 * Draws one saved message as a ListItem in a lazy list row, given the scope, row index, composer
 * and a change bitmask. The Message at index in items supplies the headline, the sender line and a
 * SavedReferenceCount, which shares actionsDelegate. A long click uses an OpenMessageActions built
 * from the message and actionsDelegate, and a plain click uses an OpenMessage built from
 * onOpenMessage and the message. Each handler sits in its own replace group, so its remembered
 * slot is read back in the same position.
 */
package com.telbenex.im.feature.saved

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier

import com.telbenex.im.domain.model.Message

class MessageItem(
    private val items: List<Any?>,
    private val onOpenMessage: (Message) -> Unit,
    private val actionsDelegate: MutableState<Message?>,
    private val owner: Long,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "C178@8826L22:LazyDsl.kt#428nma")
        var internalChanged = changed
        // Bits 1–2 of changed describe scope and bits 4–5 describe index; when they are zero the
        // composer is asked, and 0b0100 means changed while 0b0010 means same.
        if (changed and 0b0110 == 0) internalChanged = internalChanged or if (composer.changed(scope)) 0b0100 else 0b0010
        if (changed and 0b00110000 == 0) internalChanged = internalChanged or if (composer.changed(index)) 0b00100000 else 0b00010000
        // Skip when neither the scope nor the index changed
        if (!composer.shouldExecute(internalChanged and 0b10010011 != 0b10010010, internalChanged and 0b0001)) {
            // Skipping needs bit 7 from the caller as well: changed = 0 with nothing different
            // gives 0b00010010, which is not 0b10010010, so the row still composes.
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) traceEventStart(-632812321, internalChanged, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
        // Every element of items must be a Message, or this cast throws.
        val message = items[index] as Message
        composer.startReplaceGroup(298194419)
        // Long-click handler is remembered per message
        composer.startReplaceGroup(1395114318)
        // Only the message decides whether the long-click handler is rebuilt; the handler keeps
        // the actionsDelegate it was first built with.
        val messageChanged = composer.changed(message)
        var rememberedLongClick = composer.rememberedValue()
        if (messageChanged || rememberedLongClick === Composer.Empty) {
            rememberedLongClick = OpenMessageActions(message, actionsDelegate)
            composer.updateRememberedValue(rememberedLongClick)
        }
        val onLongClick = rememberedLongClick as () -> Unit
        composer.endReplaceGroup()
        // Click handler is remembered per callback and message
        composer.startReplaceGroup(1395112700)
        // Either a different callback or a different message (both compared by equals) replaces
        // the remembered click handler.
        val invalid = composer.changed(onOpenMessage) or composer.changed(message)
        var rememberedClick = composer.rememberedValue()
        if (invalid || rememberedClick === Composer.Empty) {
            rememberedClick = OpenMessage(onOpenMessage, message)
            composer.updateRememberedValue(rememberedClick)
        }
        val onClick = rememberedClick as () -> Unit
        composer.endReplaceGroup()
        // When text is null, the headline falls back to the type's label() followed by " message".
        // The second line joins the prefixed sender handle and the formatted creation time with "
        // · ".
        ListItem(
            headlineContent = { Text(message.text ?: "${message.messageType.label()} message") },
            supportingContent = { Text("${message.sender.handle.prefixed()} · ${formatTime(message.createdAtMillis)}") },
            trailingContent = { SavedReferenceCount(message, actionsDelegate) },
            modifier = Modifier.combinedClickable(
                onLongClick = onLongClick,
                onClick = onClick,
            ),
        )
        composer.endReplaceGroup()
        if (isTraceInProgress()) traceEventEnd()
    }
}
