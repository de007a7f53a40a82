/*
 * On every emitted draft, persists the view model's current state rather than the emitted value.
 */
package com.telbenex.im.feature.chat

import kotlinx.coroutines.flow.FlowCollector

class DraftPersister(
    private val viewModel: ChatRoomViewModel,
) : FlowCollector<ChatDraft> {
    override suspend fun emit(value: ChatDraft) {
        viewModel.persistDraft(viewModel._state.value)
    }
}
