/*
 * Sends this conversation's live message window, limited by windowSize, into a flow collector
 * supplied by the caller.
 */
package com.telbenex.im.feature.chat

import com.telbenex.im.data.repository.ChatRepository
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

internal suspend fun ChatRoomViewModel.emitMessageWindow(
    collector: FlowCollector<ChatRepository.MessageWindow>,
    windowSize: Int,
) {
    // Suspends until the repository flow ends or the collector is cancelled.
    collector.emitAll(repository.observeMessageWindow(convId, windowSize))
}
