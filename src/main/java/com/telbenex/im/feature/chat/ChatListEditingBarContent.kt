/*
 * Renders the bottom action bar for multi-selecting conversations in the chat list.
 * ChatListEditBar turns shared state holders (selection set, busy flag, pending-delete list) and
 * the view model into counts and callbacks for the stateless ChatListEditingBar. Read goes through
 * viewModel.batchRead with a completion lambda that leaves edit mode and clears the selection.
 * Mute and unmute call batchMute and keep the selection. Delete only stores the ids in `deleting`,
 * so whatever observes that state carries out the deletion.
 */
package com.telbenex.im.feature.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.telbenex.im.domain.model.Conversation

@Composable
internal fun ChatListEditBar(
    editing: Boolean,
    visibleConversations: List<Conversation>,
    selected: MutableState<Set<Long>>,
    busy: State<Boolean>,
    viewModel: ChatListViewModel,
    onEditingChange: (Boolean) -> Unit,
    deleting: MutableState<List<Long>?>,
) {
    // Outside edit mode nothing is emitted, so the bar disappears completely rather than showing
    // disabled buttons.
    if (editing) {
        ChatListEditingBar(
            selectedCount = selected.value.size,
            totalCount = visibleConversations.size,
            busy = busy.value,
            onSetRead = {
                // With nothing selected, all visible conversations are marked read
                val ids = if (selected.value.isEmpty()) {
                    visibleConversations.map { it.convId }
                } else {
                    // The selected set is turned into a list because batchRead receives its ids as
                    // a list, the same as the mapped visible ids above.
                    selected.value.toList()
                }
                viewModel.batchRead(ids) {
                    // This runs inside the callback handed to batchRead, so edit mode ends and the
                    // selection clears only when the view model invokes it, not at the moment of
                    // the tap.
                    onEditingChange(false)
                    selected.value = emptySet()
                }
            },
            onSetMuted = { viewModel.batchMute(selected.value.toList(), mute = true) },
            onSetUnmuted = { viewModel.batchMute(selected.value.toList(), mute = false) },
            onDelete = { deleting.value = selected.value.toList() },
        )
    }
}

/** Bottom bar while editing: read / mute / unmute / delete act on the selection. */
@Composable
internal fun ChatListEditingBar(
    selectedCount: Int,
    totalCount: Int,
    busy: Boolean,
    onSetRead: () -> Unit,
    onSetMuted: () -> Unit,
    onSetUnmuted: () -> Unit,
    onDelete: () -> Unit,
) {
    // Mute, unmute and delete need at least one selected id and no batch running. For example, 2
    // selected and not busy enables them, while 0 selected disables them even though read stays
    // enabled.
    val any = selectedCount > 0 && !busy
    Surface(tonalElevation = 3.dp) {
        // navigationBarsPadding keeps the buttons above the system navigation bar.
        Row(Modifier.fillMaxWidth().navigationBarsPadding(), horizontalArrangement = Arrangement.SpaceEvenly) {
            // With nothing selected the read action covers every visible conversation.
            TextButton(onClick = onSetRead, enabled = !busy && totalCount > 0) { Text(if (selectedCount == 0) "全部已读" else "已读") }
            TextButton(onClick = onSetMuted, enabled = any) { Text("免打扰") }
            TextButton(onClick = onSetUnmuted, enabled = any) { Text("取消免打扰") }
            // Delete uses the theme's error colour only while enabled; otherwise Color.Unspecified
            // leaves the button's own disabled colour in effect.
            TextButton(onClick = onDelete, enabled = any) { Text("删除", color = if (any) MaterialTheme.colorScheme.error else Color.Unspecified) }
        }
    }
}
