package com.telbenex.im.core.network

import android.app.Application
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.telbenex.im.core.config.ClientEndpointManager
import com.telbenex.im.core.session.SessionManager
import com.telbenex.im.core.ws.TelbenexWsClient
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * The REST client and the WebSocket as AppContainer joins them: the bootstrap answers
 * client-config on endpoints.example:443 (src/test/hosts) and names a second local HTTPS origin,
 * which serves the API and the socket. Both are MockWebServers trusted through the JVM trust store
 * named in surefire's argLine.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NetworkLayerTest {
    private val bootstrap = MockWebServer()
    private val origin = MockWebServer()
    private val frames = LinkedBlockingQueue<JsonObject>()
    @Volatile private var peer: WebSocket? = null
    private val expired = mutableListOf<String>()
    private lateinit var session: SessionManager
    private lateinit var endpoints: ClientEndpointManager
    private lateinit var factory: ApiClientFactory

    private fun json(body: String) = MockResponse().setHeader("Content-Type", "application/json").setBody(body)

    @Before
    fun setUp() {
        origin.useHttps(tls, false)
        origin.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.path) {
                "/ws" -> MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                    override fun onOpen(webSocket: WebSocket, response: Response) { peer = webSocket }
                    override fun onMessage(webSocket: WebSocket, text: String) {
                        frames += JsonParser.parseString(text).asJsonObject
                    }
                    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                        webSocket.close(code, reason)
                    }
                })
                "/api/auth/me" -> json("""{"code":200,"data":{"userId":7,"username":"alice"}}""")
                "/api/user/info" -> json("""{"code":401,"msg":"token expired"}""")
                else -> MockResponse().setResponseCode(401)
            }
        }
        origin.start(InetAddress.getByName("127.0.0.1"), 0)
        val base = "https://127.0.0.1:${origin.port}"
        bootstrap.useHttps(tls, false)
        bootstrap.enqueue(
            json(
                """{"code":200,"data":{"platform":"android","baseUrl":"$base","apiBaseUrl":"$base/api/",
                "webSocketUrl":"wss://127.0.0.1:${origin.port}/ws","sourcePlatform":"all","version":1,
                "refreshAfterSeconds":600}}""",
            ),
        )
        bootstrap.start(InetAddress.getByName("127.0.0.1"), 443)
        session = SessionManager(RuntimeEnvironment.getApplication())
        session.saveLogin("tok-1", 7, "Alice", "alice", null, null, "alice")
        endpoints = ClientEndpointManager().also { it.start() }
        factory = ApiClientFactory(session, endpoints, onSessionExpired = { expired += it })
    }

    @After
    fun tearDown() {
        session.logout()
        bootstrap.shutdown()
        origin.shutdown()
    }

    @Test
    fun callCarriesBearerTokenToTheOriginClientConfigNamed() {
        val reply = runBlocking { factory.api.me() }
        assertEquals("alice", reply.body()?.data?.username)
        assertEquals("/api/client-config?platform=android", bootstrap.takeRequest(1, TimeUnit.SECONDS)?.path)
        val request = origin.takeRequest(1, TimeUnit.SECONDS)!!
        assertEquals("/api/auth/me", request.path)
        assertEquals("Bearer tok-1", request.getHeader("Authorization"))
    }

    @Test
    fun unauthorizedReplyOnTheCurrentTokenEndsTheSession() {
        // A 401 for a token the caller supplied itself (an older login) leaves the session alone.
        runCatching { runBlocking { factory.chatFeatures.savedSummary("Bearer tok-0") } }
        assertTrue(session.loggedIn.value)
        runBlocking { factory.api.deleteAccount() }
        assertFalse(session.loggedIn.value)
        assertNull(session.token)
        assertEquals(listOf("登录已失效，请重新登录"), expired)
        // A 200 whose JSON body says code 401 ends the session too.
        session.saveLogin("tok-2", 7, "Alice", "alice", null, null, "alice")
        runBlocking { factory.api.userInfo() }
        assertFalse(session.loggedIn.value)
    }

    @Test
    fun socketAuthenticatesThenFlushesQueuedFramesAfterReady() {
        val ws = TelbenexWsClient(factory.okHttpClient, session, endpoints)
        // Sent while the socket is down: queued, and the send starts the connection.
        ws.send("READ", mapOf("convId" to 5, "msgIds" to listOf("m1")))
        val auth = frames.poll(10, TimeUnit.SECONDS)!!
        assertEquals("AUTH", auth["type"].asString)
        assertEquals("tok-1", auth["data"].asString)
        assertNull(frames.poll(300, TimeUnit.MILLISECONDS))
        peer!!.send("""{"type":"WS_READY"}""")
        val read = frames.poll(5, TimeUnit.SECONDS)!!
        assertEquals("READ", read["type"].asString)
        assertEquals(5, read.getAsJsonObject("data")["convId"].asInt)
        assertTrue(ws.connected.value)
        ws.close()
    }

    private companion object {
        /**
         * One certificate per JVM, added to the trust store before any client is built; entries
         * already there (another test's server) are kept.
         */
        val tls: javax.net.ssl.SSLSocketFactory by lazy {
            val held = HeldCertificate.Builder()
                .addSubjectAlternativeName("endpoints.example")
                .addSubjectAlternativeName("127.0.0.1")
                .build()
            val file = File(System.getProperty("javax.net.ssl.trustStore"))
            file.parentFile.mkdirs()
            KeyStore.getInstance("PKCS12").apply {
                if (file.exists()) file.inputStream().use { load(it, "changeit".toCharArray()) } else load(null, null)
                setCertificateEntry("network-layer-test", held.certificate)
                file.outputStream().use { store(it, "changeit".toCharArray()) }
            }
            HandshakeCertificates.Builder().heldCertificate(held).build().sslSocketFactory()
        }
    }
}
