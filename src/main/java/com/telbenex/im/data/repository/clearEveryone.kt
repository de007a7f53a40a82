/*
 * Applies each delete update to the account, then refreshes the conversation once after all of
 * them.
 */
package com.telbenex.im.data.repository

import com.google.gson.JsonObject

internal suspend fun MessageMutationRepository.clearEveryone(
        updates: List<JsonObject>,
        account: ChatAccount,
        convId: Long
) {
    updates.forEach { applyDelete(account, it, false) }
    // With no updates, the refresh is skipped.
    if (updates.isNotEmpty()) refreshDeletedConversation(account, convId)
}
