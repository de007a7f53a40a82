/*
 * Builds one OkHttp client and one Retrofit instance, and exposes the API interfaces created from
 * them. Each request passes through the interceptors in the order they are added: endpoint
 * rewrite, the upload timeout, the bearer token, the session-expiry check and then logging. The
 * token is read from the session manager on every request, so a new login takes effect without
 * rebuilding the client.
 */
package com.telbenex.im.core.network

import com.telbenex.im.core.config.ClientEndpointManager
import com.telbenex.im.core.config.ServerConfig
import com.telbenex.im.core.session.SessionManager
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.create

class ApiClientFactory(
    private val sessionManager: SessionManager,
    endpoints: ClientEndpointManager,
    onSessionExpired: (String) -> Unit = {}
) {
    // Retrofit needs a base URL at build time; the same value is passed to the endpoint
    // interceptor as the placeholder origin it rewrites.
    private val initialBase = "https://client-api.invalid/api/".toHttpUrl()
    // The 10-second read timeout applies to every path except the OSS upload prefix handled below,
    // while writes get 30 seconds.
    val okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .pingInterval(20, TimeUnit.SECONDS)
        .addInterceptor(
            DynamicEndpointInterceptor(
                initial = initialBase,
                awaitInitial = endpoints::awaitInitial,
                activeHost = { ServerConfig.apiHost },
                failed = endpoints::failed
            )
        )
        // OSS uploads get a longer read timeout
        .addInterceptor { chain ->
            val path = chain.request().url.encodedPath
            // This matches paths built from the /api/ base. upload/direct does not match, so it
            // keeps the 10-second default.
            val request = if (path.startsWith("/api/upload/oss/")) {
                chain.withReadTimeout(20, TimeUnit.SECONDS)
            } else chain
            request.proceed(chain.request())
        }
        .addInterceptor { chain ->
            val builder = chain.request().newBuilder()
            // A header the caller has already set wins. A null or blank token adds nothing, and a
            // token of abc becomes "Bearer abc".
            sessionManager.token?.takeIf { it.isNotBlank() }?.let { token ->
                if (chain.request().header("Authorization") == null) {
                    builder.addHeader("Authorization", "Bearer $token")
                }
            }
            chain.proceed(builder.build())
        }
        .addInterceptor(
            SessionExpiryInterceptor(
                token = { sessionManager.token },
                expired = { token, reason ->
                    if (sessionManager.expireIfCurrent(token)) onSessionExpired(reason)
                }
            )
        )
        .addInterceptor(HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.NONE
        })
        .build()

    private val retrofit = Retrofit.Builder()
        .baseUrl(initialBase)
        .client(okHttpClient)
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    // Both interfaces share this Retrofit instance, so they use the same client and interceptors.
    val api: TelbenexApi = retrofit.create()
    val chatFeatures: ChatFeatureApi = retrofit.create()
}
