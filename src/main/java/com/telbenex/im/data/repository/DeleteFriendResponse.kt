/*
 * Forwards a friend deletion to the API and returns the raw Retrofit response.
 */
package com.telbenex.im.data.repository

import com.telbenex.im.core.network.ApiResult
import retrofit2.Response

internal suspend fun ContactRepository.deleteFriendResponse(
    friendId: Long
): Response<ApiResult<String>> = api.deleteFriend(friendId)
