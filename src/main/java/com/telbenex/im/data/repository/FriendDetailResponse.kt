/*
 * Fetches a friend's detail only while the caller's session is still current.
 */
package com.telbenex.im.data.repository

import com.google.gson.JsonElement
import com.telbenex.im.core.network.ApiResult
import java.util.concurrent.CancellationException
import retrofit2.Response

internal suspend fun ContactRepository.friendDetailResponse(
    ownerId: Long,
    ownerToken: String?,
    friendId: Long
): Response<ApiResult<JsonElement>> = run {
    // A changed uid or token cancels the request instead of fetching under another account.
    if (ownerId != sessionManager.uid || ownerToken != sessionManager.token) throw CancellationException("Session changed")
    api.friendDetail(friendId)
}
