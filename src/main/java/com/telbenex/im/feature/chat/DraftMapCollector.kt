/*
 * Turns each chat UI state into a draft of input, reply target and mention targets, taking them
 * from the saved draft while an edit is active.
 */
package com.telbenex.im.feature.chat

import kotlinx.coroutines.flow.FlowCollector

class DraftMapCollector(
    private val collector: FlowCollector<ChatDraft>,
    private val viewModel: ChatRoomViewModel,
) : FlowCollector<ChatRoomUiState> {
    override suspend fun emit(value: ChatRoomUiState) {
        val s = value
        // While editing, the live state is used only when no saved draft exists.
        val draftState = if (s.editing != null) viewModel.savedDraft ?: s else s
        collector.emit(ChatDraft(draftState.input, draftState.replyTo, draftState.mentionTargets))
    }
}
