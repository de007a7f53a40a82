/*
 * Applies a chat-folder event to local storage: a CHAT_FOLDER_MUTE event sets the mute flag of
 * each listed conversation, and any other type marks that conversation's listed incoming messages
 * read and refreshes its preview.
 */
package com.telbenex.im.data.repository

import com.google.gson.JsonObject

private suspend fun folderEventBody(
    data: JsonObject,
    type: String,
    account: ChatAccount
): Unit? {
    // Without a conversationIds array nothing is written and the result is null instead of Unit.
    val ids = data.getAsJsonArray("conversationIds") ?: return null
    for (idElement in ids) {
        val conversationId = idElement.asLong
        if (type == "CHAT_FOLDER_MUTE") {
            // A missing "muted" field unmutes.
            account.db.conversationDao().updateMute(conversationId, data.get("muted")?.asBoolean == true)
        } else {
            val messageIds = data.getAsJsonObject("messageIds")?.getAsJsonArray(conversationId.toString())
            if (messageIds != null) {
                for (messageId in messageIds) {
                    account.db.messageDao().markIncomingRead(conversationId, messageId.asString, account.uid)
                }
            }
            com.telbenex.im.data.repository.MessageMutationMerge.preview(account.db, conversationId, account.uid, true)
        }
    }
    return Unit
}
