package com.telbenex.im.feature.chat

import kotlinx.coroutines.flow.FlowCollector

/**
 * Saves each non-null reading position emitted by the scroll flow.
 */
private class ReadingPositionSaver(
    private val viewModel: ChatRoomViewModel,
) : FlowCollector<ChatReadingPosition?> {
    override suspend fun emit(value: ChatReadingPosition?) {
        // Null emissions are dropped, leaving the last saved position in place.
        if (value != null) viewModel.saveReadingPosition(value)
    }
}
