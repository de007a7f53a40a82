/*
 * Within a session-checked account's database, deletes a conversation's messages up to a cutoff,
 * then drops the conversation or rebuilds its preview.
 */
package com.telbenex.im.data.repository

suspend fun ChatRepository.deleteConversationForEveryone(
    account: ChatAccount,
    convId: Long,
    cutoff: Long,
) {
    account.check(sessionManager)
    account.db.messageDao().deleteConversationThrough(convId, cutoff)
    // One newest row is enough to tell whether any message survived.
    val remaining = account.db.messageDao().listByConversationDesc(convId, limit = 1)
    if (remaining.isEmpty()) {
        account.db.conversationDao().deleteById(convId)
    } else {
        MessageMutationMerge.preview(account.db, convId, account.uid, true)
    }
}
