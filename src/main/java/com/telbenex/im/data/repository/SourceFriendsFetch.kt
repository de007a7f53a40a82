/*
 * Requests source friends from the repository's api with the account's auth, passes the response
 * through required() and reads it as a list of JSON objects.
 */
package com.telbenex.im.data.repository

import com.google.gson.JsonObject
import com.telbenex.im.core.network.asObjectList
import com.telbenex.im.core.network.required

internal class SourceFriendsFetch(
    private val repository: ChatFeaturesRepository,
    private val account: ChatAccount,
) {
    suspend operator fun invoke(): List<JsonObject> =
        repository.run { api.sourceFriends(account.auth).required().asObjectList() }
}
