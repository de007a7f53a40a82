/*
 * Reports the current bearer token expired when a request carrying it gets HTTP 401 or a JSON body
 * with code 401. Capturing the token before proceeding passes the callback the token that was
 * actually sent.
 */
package com.telbenex.im.core.network

import com.google.gson.JsonParser
import okhttp3.Interceptor
import okhttp3.Response

class SessionExpiryInterceptor(
    private val token: () -> String?,
    private val expired: (token: String, message: String) -> Unit
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // Only requests authorized with the current token can signal its expiry.
        val activeToken = token()?.takeIf { request.header("Authorization") == "Bearer $it" }
        val response = chain.proceed(request)
        if (activeToken == null) return response
        val json = response.header("Content-Type").orEmpty().contains("json")
        val code = if (json) runCatching {
            // peekBody copies up to 16 KB and leaves the body readable downstream; malformed or
            // non-object JSON yields null.
            JsonParser.parseString(response.peekBody(16 * 1024).string()).asJsonObject["code"]?.asInt
        }.getOrNull() else null
        if (response.code == 401 || code == 401) expired(activeToken, "登录已失效，请重新登录")
        return response
    }
}
