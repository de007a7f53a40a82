/*
 * Reconciles chat state with each message window: it cancels an edit whose message no longer
 * exists, refreshes the reply target, and widens the visible limit when a window comes back empty
 * but more messages exist.
 */
package com.telbenex.im.feature.chat

import com.telbenex.im.data.repository.ChatRepository
import kotlinx.coroutines.flow.FlowCollector

class MessageWindowCollector(
    private val viewModel: ChatRoomViewModel,
) : FlowCollector<ChatRepository.MessageWindow> {
    override suspend fun emit(value: ChatRepository.MessageWindow) {
        val window = value
        val messages = window.messages
        val currentValue = viewModel._state.value
        val editingMessage = currentValue.editing

        // The repository lookup runs only when the edited message is absent from the window and no
        // save is in progress.
        if (editingMessage != null && !currentValue.savingEdit && messages.none { it.key == editingMessage.key }) {
            val editMessage = viewModel.repository.findMessage(editingMessage.msgId)
            if (editMessage == null) {
                val currentEditing = viewModel._state.value.editing
                // State is reread after the suspending lookup; the edit is cancelled only if the
                // same edit is still active and not saving.
                if (currentEditing?.key == editingMessage.key && !viewModel._state.value.savingEdit) {
                    viewModel.cancelEdit()
                }
            }
        }

        val replyMessage = currentValue.replyTo

        if (replyMessage != null) {
            // Prefers the window's copy, then the repository's; a null result clears replyTo.
            val replySource = messages.firstOrNull { it.key == replyMessage.key }
                ?: viewModel.repository.findMessage(replyMessage.msgId)

            while (true) {
                val current = viewModel._state.value
                // Stops without writing if the reply target changed meanwhile.
                if (current.replyTo?.key != replyMessage.key) break
                val updated = current.copy(
                    replyTo = replySource,
                )
                if (viewModel._state.compareAndSet(current, updated)) break
            }
        }

        if (messages.isEmpty() && window.hasMore) {
            while (true) {
                val now = viewModel.visibleLimit.value
                // Raises the limit to at least window.limit + 30 and never lowers it: a limit of
                // 50 gives 80 unless the limit is already higher.
                if (viewModel.visibleLimit.compareAndSet(now, maxOf(now, window.limit + 30))) break
            }
        }
    }
}
