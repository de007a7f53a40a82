/*
 * Wipes all messages, then all conversations, from the repository's default database.
 */
package com.telbenex.im.data.repository

suspend fun ChatRepository.clearLocalChatData() {
    database.messageDao().clearAll()
    database.conversationDao().clearAll()
}
