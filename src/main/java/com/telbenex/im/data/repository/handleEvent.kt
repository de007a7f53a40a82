/*
 * Sends an event to delete or edit handling based on its type. Saved-message deletions instead
 * tombstone each listed id in the self chat and recount its preview. Any other type is ignored.
 */
package com.telbenex.im.data.repository

import com.google.gson.JsonObject
import com.telbenex.im.domain.model.MessageKey

internal suspend fun MessageMutationRepository.handleEvent(
        type: String,
        account: ChatAccount,
        data: JsonObject,
) {
    when (type) {
        "MESSAGES_DELETED" -> applyDelete(account, data)
        "MESSAGE_UPDATED" -> applyEdit(account, data)
        "SAVED_MESSAGES_DELETED" -> {
            // Conversation id of the user's private chat with themselves.
            val convId = account.uid * 100000001L
            // If msgIds is missing, nothing is tombstoned, but the preview still runs.
            data.getAsJsonArray("msgIds")?.forEach { idElement ->
                tombstone(
                        account,
                        MessageKey("PRIVATE", convId, account.uid, idElement.asString),
                )
            }
            MessageMutationMerge.preview(account.db, convId, account.uid, recount = true)
        }
    }
}
