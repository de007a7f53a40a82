/*
 * Checks the account against the repository session, then fetches the pins state of one
 * conversation and type from the API through required().
 */
package com.telbenex.im.data.repository

import com.google.gson.JsonObject
import com.telbenex.im.core.network.required

internal class RefreshPinsStateBlock(
    private val account: ChatAccount,
    private val repository: ChatFeaturesRepository,
    private val conv: Long,
    private val type: String,
) {
    suspend operator fun invoke(): JsonObject {
        account.check(repository.session)
        return repository.api.pins(account.auth, conv, type).required()
    }
}
