/*
 * Holds the endpoint configuration set from outside and builds host and media URLs from it. The
 * host getters throw IOException until apply is called or after reset, while mediaUrl returns null
 * instead.
 */
package com.telbenex.im.core.config

import java.io.IOException

/**
 * Holds the active endpoint configuration.
 */
object ServerConfig {
    @Volatile private var endpoints: EndpointConfiguration? = null

    private fun required(): EndpointConfiguration =
        endpoints ?: throw IOException("暂时无法获取服务器地址，请检查网络后重试")

    val apiHost: String get() = required().baseUrl
    val wsHost: String get() = required().webSocketUrl
    fun connectionUrls(): Pair<String, String> =
        required().let { it.baseUrl to it.webSocketUrl }
    val apiBase: String get() = required().apiBaseUrl

    fun apply(config: EndpointConfiguration) {
        endpoints = config
    }

    /** Clears the active endpoint configuration. */
    fun reset() {
        endpoints = null
    }

    fun mediaUrl(path: String?): String? {
        if (path.isNullOrBlank()) return null
        if (path.startsWith("http")) return path
        val origin = endpoints?.baseUrl ?: return null
        // Relative paths get the /api prefix, so "/img/a.png" becomes origin + "/api/img/a.png";
        // paths that already start with /api stay as they are.
        val mediaPath = if (path.startsWith("/api")) path else "/api$path"
        return "$origin$mediaPath"
    }
}
