/*
 * Copies the burn seconds of the current conversation into the chat state each time a conversation
 * list is emitted.
 */
package com.telbenex.im.feature.chat

import com.telbenex.im.domain.model.Conversation
import kotlinx.coroutines.flow.FlowCollector

class ConversationBurnCollector(
    private val viewModel: ChatRoomViewModel,
) : FlowCollector<List<Conversation>> {
    override suspend fun emit(value: List<Conversation>) {
        val conversation = value.firstOrNull { it.convId == viewModel.convId }

        // Compare-and-set retry loop: it rereads the state until no other write lands in between,
        // so fields changed concurrently are kept.
        while (true) {
            val currentValue = viewModel._state.value
            val updatedState = currentValue.copy(
                burnSeconds = when {
                    viewModel.isSaved -> 0
                    currentValue.editing != null -> 0
                    else -> conversation?.burnSeconds ?: 0
                },
            )
            if (viewModel._state.compareAndSet(currentValue, updatedState)) break
        }
    }
}
