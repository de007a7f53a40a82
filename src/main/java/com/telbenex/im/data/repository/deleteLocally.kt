/*
 * Tombstones each message, then recomputes the preview once for every conversation the messages
 * belong to.
 */
package com.telbenex.im.data.repository

import com.telbenex.im.domain.model.Message

internal suspend fun MessageMutationRepository.deleteLocally(
        messages: List<Message>,
        account: ChatAccount
) {
    messages.forEach { tombstone(account, it.key) }
    // distinct keeps it to one call per conversation, so three messages in two conversations give
    // two calls.
    messages.map { it.convId }.distinct().forEach { convId ->
        MessageMutationMerge.preview(account.db, convId, account.uid, recount = true)
    }
}
