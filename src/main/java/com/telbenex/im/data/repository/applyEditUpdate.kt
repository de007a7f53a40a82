/*
 * Passes an edit update straight to applyEdit for the account.
 */
package com.telbenex.im.data.repository

import com.google.gson.JsonObject

internal suspend fun MessageMutationRepository.applyEditUpdate(account: ChatAccount, update: JsonObject) {
    applyEdit(account, update)
}
