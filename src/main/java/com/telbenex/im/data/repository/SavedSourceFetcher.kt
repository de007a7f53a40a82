/*
 * Fetches the friend and group source directories at the same time in the caller's scope and
 * returns both results as a pair, friends first.
 */
package com.telbenex.im.data.repository

import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal class SavedSourceFetcher(
    private val repository: ChatFeaturesRepository,
    private val account: ChatAccount,
) {
    suspend operator fun invoke(scope: CoroutineScope): Pair<Result<List<JsonObject>>, Result<List<JsonObject>>> {
        // Both jobs start before either await, so the two requests overlap.
        val friends = scope.async { SourceFriendsAsync(repository, account)() }
        val groups = scope.async { SourceGroupsAsync(repository, account)() }
        return friends.await() to groups.await()
    }
}
