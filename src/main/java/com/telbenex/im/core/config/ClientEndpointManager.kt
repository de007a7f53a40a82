/*
 * Keeps server endpoints current on an IO scope: EndpointResolver pulls configuration through
 * fetch, and each change it reports goes to ServerConfig, releases the startup latch and fires
 * onChanged. start does a first refresh, then one every 15 seconds; awaitInitial blocks callers
 * until that first outcome, while foreground and failed trigger extra resolver work.
 */
package com.telbenex.im.core.config

import com.telbenex.im.core.log.AppFileLogger
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request

class ClientEndpointManager {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Redirects are off, so configuration is read only from the host asked, and one call gets at
     * most 4 seconds in all.
     */
    private val transport = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .connectTimeout(3, TimeUnit.SECONDS)
        .readTimeout(3, TimeUnit.SECONDS)
        .callTimeout(4, TimeUnit.SECONDS)
        .build()
    private val resolver: EndpointResolver
    /**
     * Opened by the first change or by the end of the first refresh, whichever comes first; later
     * countDown calls have no effect.
     */
    private val ready = CountDownLatch(1)

    var onChanged: (() -> Unit)? = null

    init {
        resolver = EndpointResolver(
            fetch = ::fetch,
            changed = { configuration ->
                ServerConfig.apply(configuration)
                ready.countDown()
                onChanged?.invoke()
            },
            diagnostic = { message -> AppFileLogger.i("Endpoints", message) }
        )
        ServerConfig.reset()
    }

    fun start() {
        scope.launch {
            try {
                resolver.refresh()
            } finally {
                ready.countDown()
            }
            // Re-check the endpoints every 15 seconds while the scope is alive.
            while (isActive) {
                delay(15_000L)
                resolver.refresh()
            }
        }
    }

    fun awaitInitial() {
        // With the latch already open but nothing resolved, a forced refresh starts without being
        // awaited, so this call can still throw.
        if (ready.count == 0L && resolver.current == null) {
            scope.launch { resolver.refresh(force = true) }
        }
        ready.await(6, TimeUnit.SECONDS)
        if (resolver.current == null) {
            throw IOException("暂时无法获取服务器地址，请检查网络后重试")
        }
    }

    fun foreground() {
        // Until the first refresh ends, start already covers it, so nothing is launched here.
        if (ready.count == 0L) scope.launch { resolver.refresh() }
    }

    fun failed(baseUrl: String) {
        scope.launch { resolver.connectionFailed(baseUrl) }
    }

    private fun fetch(host: String): EndpointConfiguration {
        val request = Request.Builder()
            .url("$host/api/client-config?platform=android")
            .build()
        return transport.newCall(request).execute().use { response ->
            check(response.isSuccessful) { "Check failed." }
            val body = response.body ?: error("Empty configuration")
            // Reject configuration bodies larger than 64 KiB.
            require(body.contentLength() <= 64 * 1024)
            val json = body.source().let { source ->
                source.request(64 * 1024 + 1L)
                // contentLength is -1 when unknown, which passes the first check; request buffers
                // at most one byte past 64 KiB, so a 70000-byte body stops at 65537 bytes and
                // fails here.
                require(source.buffer.size <= 64 * 1024)
                source.readUtf8()
            }
            EndpointConfiguration.parse(json)
        }
    }
}
