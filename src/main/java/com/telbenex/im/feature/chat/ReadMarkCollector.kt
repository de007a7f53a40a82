/*
 * Marks the conversation read each time the flow emits true while the notification helper reports
 * this conversation visible; a false emission does nothing.
 */
package com.telbenex.im.feature.chat

import com.telbenex.im.core.notification.TelbenexNotificationHelper
import kotlinx.coroutines.flow.FlowCollector

class ReadMarkCollector(
    private val viewModel: ChatRoomViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value &&
            TelbenexNotificationHelper.isConversationVisible(viewModel.convId)
        ) {
            viewModel.repository.markConversationRead(viewModel.convId)
        }
    }
}
