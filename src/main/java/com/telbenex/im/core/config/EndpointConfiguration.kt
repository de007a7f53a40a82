/*
 * Turns the client-config JSON into an EndpointConfiguration, checking every field; parse throws
 * on any mismatch rather than returning a partial result.
 */
package com.telbenex.im.core.config

import com.google.gson.JsonParser
import okhttp3.HttpUrl.Companion.toHttpUrl

data class EndpointConfiguration(
    val baseUrl: String,
    val apiBaseUrl: String,
    val webSocketUrl: String,
    val sourcePlatform: String,
    val version: Long,
    val refreshAfterSeconds: Long,
    val checkedAt: Long = 0L,
) {
    companion object {
        const val BOOTSTRAP = "https://bootstrap.example"
        const val REQUEST_BASE = "https://client-api.invalid/api/"

        /**
         * Needs code 200 and a data object for platform android; a missing field ends in an
         * exception from the Gson accessors, so every field read below is required.
         */
        fun parse(json: String): EndpointConfiguration {
            val root = JsonParser.parseString(json).asJsonObject
            require(root["code"].asInt == 200)
            val data = root.getAsJsonObject("data")
            require(data["platform"].asString == "android")
            val baseUrl = data["baseUrl"].asString.toHttpUrl()
            // Only a bare https origin without credentials, path, query or fragment is accepted.
            require(
                baseUrl.scheme == "https" &&
                    baseUrl.username.isEmpty() &&
                    baseUrl.password.isEmpty() &&
                    baseUrl.encodedPath == "/" &&
                    baseUrl.query == null &&
                    baseUrl.fragment == null
            )
            val host = baseUrl.toString().removeSuffix("/")
            require(data["apiBaseUrl"].asString == "$host/api/")
            require(data["webSocketUrl"].asString == "wss://${host.removePrefix("https://")}/ws")
            val source = data["sourcePlatform"].asString
            require(source == "android" || source == "all")
            // refreshAfterSeconds is clamped to 60..3600, so 10 becomes 60 and 7200 becomes 3600;
            // checkedAt keeps its default 0.
            return EndpointConfiguration(
                baseUrl = host,
                apiBaseUrl = "$host/api/",
                webSocketUrl = data["webSocketUrl"].asString,
                sourcePlatform = source,
                version = data["version"].asLong,
                refreshAfterSeconds = data["refreshAfterSeconds"].asLong
                    .coerceIn(60L, 3600L)
            )
        }
    }
}
