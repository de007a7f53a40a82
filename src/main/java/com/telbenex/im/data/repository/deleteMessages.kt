/*
 * Tombstones each message, then recomputes the preview for the first message's conversation.
 */
package com.telbenex.im.data.repository

import com.telbenex.im.domain.model.Message

internal suspend fun MessageMutationRepository.deleteMessages(
        messages: List<Message>,
        account: ChatAccount,
        first: Message,
) {
    messages.forEach { tombstone(account, it.key) }
    // Messages from conversations other than first's get no preview call here.
    MessageMutationMerge.preview(account.db, first.convId, account.uid, recount = true)
}
