/*
 * Deletes several conversations, with their messages, from the account's database after a session
 * check.
 */
package com.telbenex.im.data.repository

suspend fun ChatRepository.deleteConversations(account: ChatAccount, conversationIds: List<Long>) {
    account.check(sessionManager)
    // Duplicate and non-positive ids are skipped.
    for (id in conversationIds.distinct().filter { it > 0L }) {
        account.db.messageDao().deleteByConversation(id)
        account.db.conversationDao().deleteById(id)
    }
}
