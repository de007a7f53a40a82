/*
 * Deletes each given message id through the repository, one call after another, in collection
 * iteration order.
 */
package com.telbenex.im.feature.chat

class DeleteMessagesJob(
    private val msgIds: Collection<String>,
    private val viewModel: ChatRoomViewModel,
) {
    suspend fun execute() {
        msgIds.forEach { msgId ->
            viewModel.repository.deleteMessage(msgId)
        }
    }
}
