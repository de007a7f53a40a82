/*
 * Loads guest info whenever the current conversation in an emitted list has a title that starts
 * with a fixed prefix.
 */
package com.telbenex.im.feature.chat

import com.telbenex.im.domain.model.Conversation
import kotlinx.coroutines.flow.FlowCollector

class GuestInfoCollector(
    private val viewModel: ChatRoomViewModel,
) : FlowCollector<List<Conversation>> {
    override suspend fun emit(value: List<Conversation>) {
        val conversation = value.firstOrNull { it.convId == viewModel.convId }
        // A missing conversation or a null title gives false, so nothing loads; each matching
        // emission loads again.
        if (conversation?.title?.startsWith("【访客】") == true) {
            viewModel.loadGuestInfo()
        }
    }
}
