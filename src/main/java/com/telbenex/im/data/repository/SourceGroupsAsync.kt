/*
 * Runs the groups directory fetch through ChatFeaturesRepository.resolveSavedSourceDirectory,
 * which gives the Result that SavedSourceFetcher pairs with friends.
 */
package com.telbenex.im.data.repository

import com.google.gson.JsonObject

internal class SourceGroupsAsync(
    private val repository: ChatFeaturesRepository,
    private val account: ChatAccount,
) {
    suspend operator fun invoke(): Result<List<JsonObject>> =
        ChatFeaturesRepository.resolveSavedSourceDirectory { SourceGroupsFetch(repository, account)() }
}
