/*
 * Runs the given load only while the uid and token passed in by the caller still match the current
 * session, and aborts otherwise.
 */
package com.telbenex.im.data.repository

import com.google.gson.JsonElement
import com.telbenex.im.core.network.ApiResult

import java.util.concurrent.CancellationException

import retrofit2.Response

internal suspend fun GroupRepository.readResult(
    ownerUid: Long,
    ownerToken: String,
    load: suspend () -> Response<ApiResult<JsonElement>>
): Response<ApiResult<JsonElement>> {
    // Either mismatch alone aborts, and the check runs only before load, so a change during load
    // is not caught here.
    if (ownerUid != sessionManager.getUid() || ownerToken != sessionManager.getToken()) {
        throw CancellationException("Session changed")
    }
    return load()
}
