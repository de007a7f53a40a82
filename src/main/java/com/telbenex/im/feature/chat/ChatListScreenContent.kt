/*
 * Builds the chat list top bar, whose title, left slot and right actions switch between normal and
 * editing modes. In editing mode it shows the selection count, a select-all toggle and a finish
 * button, and both buttons are disabled while busy. In normal mode it shows an edit button, a
 * reconnect button while state reports no connection, and an add button. State is shared through
 * the MutableState holders passed in rather than kept locally, so the edit bar and list see the
 * same selection.
 */
package com.telbenex.im.feature.chat

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telbenex.im.domain.model.Conversation
import com.telbenex.im.ui.components.TelbenexTopBar

@Composable
internal fun ChatListTopBar(
    state: State<ChatListUiState>,
    visibleConversations: List<Conversation>,
    editing: Boolean,
    onEditingChange: (Boolean) -> Unit,
    selected: MutableState<Set<Long>>,
    busy: State<Boolean>,
    openedSwipeConvId: MutableState<Long?>,
    viewModel: ChatListViewModel,
    showCreateActions: MutableState<Boolean>,
) {
        TelbenexTopBar(
        title = if (editing) {
            "已选择 ${selected.value.size} 项"
        } else {
            "消息"
        },
        navigationIcon = {
            if (editing) {
                // Select-all is judged only by comparing sizes. With 3 visible and 3 selected, the
                // button reads as deselect-all and clears the set. With 0 visible and 0 selected,
                // sizes also match, so it shows deselect-all.
                val allSelected = selected.value.size == visibleConversations.size
                TextButton(
                    onClick = {
                        selected.value = if (allSelected) {
                            emptySet()
                        } else {
                            // The selection is replaced rather than merged, so afterwards it holds
                            // exactly the currently visible ids.
                            visibleConversations.map { it.convId }.toSet()
                        }
                    },
                    enabled = !busy.value,
                ) { Text(if (allSelected) "取消全选" else "全选") }
            } else {
                // Close any open swipe row before entering edit mode
                TextButton(onClick = { openedSwipeConvId.value = null; onEditingChange(true) }) {
                    Text("编辑")
                }
            }
        },
        subtitle = if (state.value.connected) null else "未连接",
        centerTitle = true,
        actions = {
            if (editing) {
                // Finishing leaves edit mode and empties the selection, so the next edit session
                // starts with nothing selected.
                TextButton(
                    onClick = { onEditingChange(false); selected.value = emptySet<Long>() },
                    enabled = !busy.value,
                ) { Text("完成") }
            }
            if (!state.value.connected && !editing) {
                // Shown only outside editing while state reports no connection; tapping hands off
                // to viewModel.reconnect.
                TextButton(onClick = viewModel::reconnect) {
                    Text("重连")
                }
            }
            if (!editing) {
                Box {
                    // Tapping only sets showCreateActions to true and opens nothing directly; the
                    // button stays disabled while a batch is busy.
                    IconButton(
                        onClick = { showCreateActions.value = true },
                        modifier = Modifier.size(44.dp),
                        enabled = !editing && !busy.value,
                    ) {
                        Icon(Icons.Filled.Add, contentDescription = "新建")
                    }
                }
            }
        },
    )
}
