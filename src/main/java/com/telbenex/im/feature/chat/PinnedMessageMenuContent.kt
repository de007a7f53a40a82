/*
 * Draws the action menu for one pinned message as a scrollable column of items inside an elevated
 * surface. Every item's click handler ends by setting actionPin to null. Go to message calls
 * locate, copy writes the message text to the clipboard, and remove adds the message seq to
 * removing. Which items appear depends on the message type and on collection.canManage.
 */
package com.telbenex.im.feature.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.telbenex.im.domain.model.PinCollection
import com.telbenex.im.domain.model.PinnedMessage

@Composable
private fun PinnedMessageMenuContent(
    maxMenuHeight: Dp,
    busy: Boolean,
    pin: PinnedMessage,
    collection: PinCollection,
    clipboard: ClipboardManager,
    actionPin: MutableState<Long?>,
    removing: MutableState<List<Long>>,
    locate: (PinnedMessage) -> Unit,
) {
    Surface(
        shape = MaterialTheme.shapes.extraSmall,
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 0.dp,
        shadowElevation = 6.dp,
    ) {
        // Width stays between 160 and 220 dp, and once the items are taller than maxMenuHeight the
        // column scrolls instead of growing.
        Column(
            modifier = Modifier
                .widthIn(min = 160.dp, max = 220.dp)
                .heightIn(max = maxMenuHeight)
                .verticalScroll(rememberScrollState())
                .padding(vertical = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // This item and the remove item are disabled while busy; the copy item sets no enabled
            // flag, so it stays usable while busy.
            DropdownMenuItem(
                text = { Text(Strings.Chat.goToMessage) },
                onClick = { locate(pin); actionPin.value = null },
                enabled = !busy,
            )
            // Copying is only offered for plain text messages
            if (pin.message.msgType == "text") {
                DropdownMenuItem(
                    text = { Text(Strings.Chat.copyText) },
                    onClick = { clipboard.setText(AnnotatedString(pin.message.text)); actionPin.value = null },
                )
            }
            if (collection.canManage) {
                // Removal here only records the seq in removing and does not delete anything
                // directly. Assigning a new list replaces the state value, so readers of removing
                // see the change; for example, [3] with seq 7 becomes [3, 7].
                DropdownMenuItem(
                    text = { Text(Strings.Chat.removePinnedMessage) },
                    onClick = {
                        val target = pin
                        removing.value = removing.value + target.message.seq
                        actionPin.value = null
                    },
                    enabled = !busy,
                )
            }
        }
    }
}
