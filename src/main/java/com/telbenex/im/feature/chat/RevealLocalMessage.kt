package com.telbenex.im.feature.chat

import com.telbenex.im.data.repository.ChatRepository
import com.telbenex.im.domain.model.Message
import kotlinx.coroutines.flow.first

// Waits for the first message list that equals the window's list or holds a message matching the identity.
internal suspend fun ChatRoomViewModel.revealLocalMessage(
    window: ChatRepository.MessageWindow,
    identity: String,
): List<Message> {
    // Suspends until a list matches; throws NoSuchElementException if the flow completes first.
    return messages.first { messages ->
        messages == window.messages || messages.any {
            // Either field may carry the given identity, so both are checked.
            it.identity == identity || it.msgId == identity
        }
    }
}
