/*
 * Redirects Retrofit calls aimed at the initial base address to the currently active host, after
 * waiting on awaitInitial. Outcomes that point to a bad host are reported through failed, and the
 * caller still receives the response or exception.
 */
package com.telbenex.im.core.network

import java.io.IOException
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.Response
import retrofit2.Invocation

class DynamicEndpointInterceptor(
    private val initial: HttpUrl,
    private val awaitInitial: () -> Unit,
    private val activeHost: () -> String,
    private val failed: (String) -> Unit
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val url = request.url
        // Matches only requests tagged with a Retrofit Invocation that still use the initial
        // scheme, host and port under /api/, and all others pass through unchanged.
        if (request.tag(Invocation::class.java) != null &&
            url.host == initial.host &&
            url.port == initial.port &&
            url.scheme == initial.scheme &&
            url.encodedPath.startsWith("/api/")
        ) {
            awaitInitial()
            val host = activeHost()
            // Only the scheme, host and port come from the active endpoint, while the path, query
            // and headers are kept.
            val endpoint = host.toHttpUrl()
            val replacement = request.newBuilder()
                .url(
                    url.newBuilder()
                        .scheme(endpoint.scheme)
                        .host(endpoint.host)
                        .port(endpoint.port)
                        .build()
                )
                .build()
            return try {
                val response = chain.proceed(replacement)
                if (response.code == 408 || response.code in 500..599) {
                    failed(host)
                }
                response
            } catch (error: IOException) {
                // An IOException on a cancelled call is not charged to the host, but it is
                // rethrown in either case.
                if (!chain.call().isCanceled()) failed(host)
                throw error
            }
        }
        return chain.proceed(request)
    }
}
