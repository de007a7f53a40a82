/*
 * Reports whether the given id equals the view model's current conversation id; the message list
 * is ignored.
 */
package com.telbenex.im.feature.chat

import com.telbenex.im.domain.model.Message

class ConvIdMatchFilter(
    private val viewModel: ChatRoomViewModel,
) {
    suspend operator fun invoke(list: List<Message>, id: Long): Boolean {
        return id == viewModel.convId
    }
}
