/*
 * Chooses the error text to show for a failed call. It tries the parsed body first, then the JSON
 * error body, then the caller's fallback.
 */
package com.telbenex.im.core.network

import com.google.gson.JsonParser
import com.telbenex.im.domain.model.accountStatusWording
import retrofit2.Response

fun <T> Response<ApiResult<T>>.backendFailureMessage(fallback: String): String {
    val body = body()
    body?.message?.takeIf { it.isNotBlank() }?.let { return it.accountStatusWording() }
    body?.msg?.takeIf { it.isNotBlank() }?.let { return it.accountStatusWording() }
    // Any parse problem, such as an empty or non-JSON error body, yields null here, which leads to
    // the fallback.
    val errorText = runCatching {
        val root = JsonParser.parseString(errorBody()?.string().orEmpty()).asJsonObject
        root.stringOrNull("message")?.takeIf { it.isNotBlank() }
            ?: root.stringOrNull("msg")?.takeIf { it.isNotBlank() }
    }.getOrNull()
    return (errorText ?: fallback).accountStatusWording()
}
