/*
 * Passes a delete update straight to applyDelete for the account.
 */
package com.telbenex.im.data.repository

import com.google.gson.JsonObject

internal suspend fun MessageMutationRepository.deleteUpdate(account: ChatAccount, update: JsonObject) {
    applyDelete(account, update)
}
