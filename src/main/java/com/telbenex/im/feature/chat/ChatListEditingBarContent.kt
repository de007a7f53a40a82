package com.telbenex.im.feature.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.telbenex.im.domain.model.Conversation

@Composable
private fun ChatListEditingBarContent(
    editing: Boolean,
    visibleConversations: List<Conversation>,
    selected: MutableState<Set<Long>>,
    busy: State<Boolean>,
    viewModel: ChatListViewModel,
    onEditingChange: (Boolean) -> Unit,
    deleting: MutableState<List<Long>?>,
) {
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
                    selected.value.toList()
                }
                viewModel.batchRead(ids) {
                    onEditingChange(false)
                    selected.value = emptySet()
                }
            },
            onSetMuted = { viewModel.batchMute(selected.value.toList(), muted = true) },
            onSetUnmuted = { viewModel.batchMute(selected.value.toList(), muted = false) },
            onDelete = { deleting.value = selected.value.toList() },
        )
    }
}
