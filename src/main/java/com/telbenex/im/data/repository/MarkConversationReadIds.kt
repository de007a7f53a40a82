package com.telbenex.im.data.repository

/**
 * Marks incoming messages read locally and clears the conversation's unread
 * badge. Returns the ids that were unread, or null if the conversation is
 * missing, is of type 3, or nothing was actually unread.
 */
internal suspend fun markConversationReadIds(
    account: ChatAccount,
    convId: Long,
): List<String>? {
    val conv = account.db.conversationDao().findById(convId) ?: return null
    // Type 3 conversations: only clear the local unread badge, without
    // marking individual messages read.
    if (conv.type == 3) {
        account.db.conversationDao().clearUnread(convId)
        return null
    }
    val unreadIds = account.db.messageDao().findUnreadMsgIds(convId, account.uid)
    // Continues if either side is non-zero, so a leftover badge with no unread rows is still
    // cleared and an empty list is returned, not null.
    if (unreadIds.isEmpty() && conv.unread == 0) return null
    unreadIds.forEach { account.db.messageDao().markIncomingRead(convId, it, account.uid) }
    account.db.conversationDao().clearUnread(convId)
    return unreadIds
}
