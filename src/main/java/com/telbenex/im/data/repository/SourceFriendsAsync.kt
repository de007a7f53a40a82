/*
 * Runs the friends directory fetch through ChatFeaturesRepository.resolveSavedSourceDirectory,
 * which gives the Result that SavedSourceFetcher pairs with groups.
 */
package com.telbenex.im.data.repository

import com.google.gson.JsonObject

internal class SourceFriendsAsync(
    private val repository: ChatFeaturesRepository,
    private val account: ChatAccount,
) {
    suspend operator fun invoke(): Result<List<JsonObject>> =
        ChatFeaturesRepository.resolveSavedSourceDirectory { SourceFriendsFetch(repository, account)() }
}
