/*
 * Turns an ApiResult reply into its data, or throws IllegalStateException with the most specific
 * error text found.
 */
package com.telbenex.im.core.network

import com.google.gson.JsonParser
import retrofit2.Response

/**
 * The message comes from the error body's message or msg, then displayMessage, then the fallback
 * with its code, so fallback "Load failed" with status 500 gives "Load failed（500）".
 */
fun <T> Response<ApiResult<T>>.requireData(fallback: String): T {
    val body = body()
    if (isSuccessful && body?.isSuccess == true && body.data != null) return body.data
    val serverMessage = runCatching {
        errorBody()?.string()?.let {
            val root = JsonParser.parseString(it).asJsonObject
            root.stringOrNull("message") ?: root.stringOrNull("msg")
        }
    }.getOrNull()
    throw IllegalStateException(serverMessage ?: body?.displayMessage ?: "$fallback（${code()}）")
}
