/*
 * Removes every message of one conversation and clears its stored preview.
 */
package com.telbenex.im.data.repository

suspend fun ChatRepository.clearConversationMessages(convId: Long) {
    database.messageDao().deleteByConversation(convId)
    database.conversationDao().clearPreview(convId)
}
