/*
 * Checks EndpointConfiguration.parse against reply bodies built by reply(). Its defaults give a
 * consistent https origin with a port, its /api/ base and a matching wss socket URL. Each test
 * varies one field to show which inputs parse rejects with IllegalArgumentException and what it
 * returns for a valid one.
 */
package com.telbenex.im.core.config

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class EndpointConfigurationTest {
    private fun reply(
        baseUrl: String = "https://im.example:8443",
        apiBaseUrl: String = "$baseUrl/api/",
        webSocketUrl: String = "wss://${baseUrl.removePrefix("https://")}/ws",
        refreshAfterSeconds: Long = 5,
    ) = """{"code":200,"data":{"platform":"android","baseUrl":"$baseUrl","apiBaseUrl":"$apiBaseUrl",
        "webSocketUrl":"$webSocketUrl","sourcePlatform":"all","version":3,"refreshAfterSeconds":$refreshAfterSeconds}}"""

    @Test
    fun acceptsBareHttpsOriginAndClampsRefresh() {
        val config = EndpointConfiguration.parse(reply())
        assertEquals("https://im.example:8443", config.baseUrl)
        assertEquals("https://im.example:8443/api/", config.apiBaseUrl)
        assertEquals("wss://im.example:8443/ws", config.webSocketUrl)
        // The reply asks for 5 s, and parse returns 60.
        assertEquals(60L, config.refreshAfterSeconds)
    }

    @Test
    fun refusesOriginsThatAreNotBareHttps() {
        // Covers a plain http scheme, a path, user info and a query. The api and socket URLs are
        // passed valid values, so only the origin can fail.
        listOf("http://im.example", "https://im.example/app", "https://user:pw@im.example", "https://im.example/?q=1")
            .forEach { base ->
                assertThrows(base, IllegalArgumentException::class.java) {
                    EndpointConfiguration.parse(reply(baseUrl = base, apiBaseUrl = "https://im.example/api/", webSocketUrl = "wss://im.example/ws"))
                }
            }
    }

    @Test
    fun refusesSocketOrApiThatDoNotMatchTheOrigin() {
        assertThrows(IllegalArgumentException::class.java) {
            EndpointConfiguration.parse(reply(webSocketUrl = "wss://other.example/ws"))
        }
        assertThrows(IllegalArgumentException::class.java) {
            EndpointConfiguration.parse(reply(apiBaseUrl = "https://im.example:8443/v2/"))
        }
    }
}
