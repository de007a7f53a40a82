package com.telbenex.im.data.repository

private suspend fun folderActionBody(
    applied: List<Long>,
    mute: Boolean?,
    account: ChatAccount,
    receipts: Map<String, List<String>>
) {
    for (id in applied) {
        // Without a mute flag the folder action marks the listed messages as read
        if (mute == null) {
            // Receipts are keyed by the id's string form; a missing entry marks nothing, yet the
            // preview still refreshes.
            for (messageId in receipts[id.toString()].orEmpty()) { account.db.messageDao().markIncomingRead(id, messageId, account.uid) }
            com.telbenex.im.data.repository.MessageMutationMerge.preview(account.db, id, account.uid, true)
        } else {
            account.db.conversationDao().updateMute(id, mute)
        }
    }
}
