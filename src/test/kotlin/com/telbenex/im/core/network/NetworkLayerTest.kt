package com.telbenex.im.core.network

import android.app.Application
import android.os.Looper
import com.telbenex.im.core.config.ClientEndpointManager
import com.telbenex.im.core.config.ServerConfig
import com.telbenex.im.core.session.SessionManager
import com.telbenex.im.core.ws.TelbenexWsClient
import com.telbenex.stub.StubBackend
import kotlinx.coroutines.runBlocking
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The REST client and the WebSocket as AppContainer joins them, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NetworkLayerTest {
    private val backend = StubBackend.start()
    private val expired = mutableListOf<String>()
    private lateinit var session: SessionManager
    private lateinit var endpoints: ClientEndpointManager
    private lateinit var factory: ApiClientFactory

    @Before
    fun setUp() {
        session = SessionManager(RuntimeEnvironment.getApplication())
        endpoints = ClientEndpointManager().also { it.start() }
        factory = ApiClientFactory(session, endpoints, onSessionExpired = { expired += it })
    }

    @After
    fun tearDown() = session.logout()

    /** Registers a new account at the stand-in and returns its login token and uid. */
    private fun account(name: String): Pair<String, Long> = runBlocking {
        val phone = "139" + (10_000_000 + name.hashCode().mod(89_999_999))
        factory.api.sendSmsCode(SmsCodeRequest(phone))
        factory.api.register(RegisterRequest(name, "secret1", phone, backend.smsCode(phone)!!, null))
        val login = factory.api.login(LoginRequest(name, "secret1", "android", "device-$name")).body()!!.data!!
        login.token!! to login.uid!!
    }

    @Test
    fun callCarriesBearerTokenToTheOriginClientConfigNamed() {
        val (token, uid) = account("net_alice")
        session.saveLogin(token, uid, "Alice", "net_alice", null, null, "net_alice")
        val reply = runBlocking { factory.api.me() }
        assertEquals("net_alice", reply.body()?.data?.username)
        assertEquals(backend.origin, ServerConfig.apiHost)
        assertEquals(backend.port, reply.raw().request.url.port)
    }

    @Test
    fun unauthorizedReplyOnTheCurrentTokenEndsTheSession() {
        val (token, uid) = account("net_bob")
        session.saveLogin(token, uid, "Bob", "net_bob", null, null, "net_bob")
        // A 401 for a token the caller supplied itself (an older login) leaves the session alone.
        runCatching { runBlocking { factory.chatFeatures.sourceFriends("Bearer stale-token") } }
        assertTrue(session.loggedIn.value)
        // A password change on another login revokes this token at the server.
        val (other, _) = runBlocking {
            factory.api.login(LoginRequest("net_bob", "secret1", "android", "other")).body()!!.data!!.let { it.token!! to it.uid!! }
        }
        session.saveLogin(other, uid, "Bob", "net_bob", null, null, "net_bob")
        runBlocking { factory.api.changePassword("secret1", "secret2") }
        session.saveLogin(token, uid, "Bob", "net_bob", null, null, "net_bob")
        runBlocking { factory.api.userInfo() }
        assertFalse(session.loggedIn.value)
        assertNull(session.token)
        assertEquals(listOf("登录已失效，请重新登录"), expired)
    }

    @Test
    fun socketAuthenticatesThenFlushesQueuedFramesAfterReady() {
        val (token, uid) = account("net_carol")
        session.saveLogin(token, uid, "Carol", "net_carol", null, null, "net_carol")
        val ws = TelbenexWsClient(factory.okHttpClient, session, endpoints)
        // Queued while the socket is down, in order; the stand-in answers the subscription with a
        // presence snapshot only once the socket is authenticated.
        ws.send("PRESENCE_STATE", mapOf("foreground" to true))
        ws.send("PRESENCE_SUBSCRIBE", mapOf("userIds" to listOf(uid), "chats" to emptyList<Any>()))
        // An open chat with uid: presence learned before the connect reset clears is asked for again.
        ws.activity.setForeground(true)
        ws.activity.watch(this, 1L, uid, false)
        val deadline = System.currentTimeMillis() + 10_000
        while (!ws.activity.isOnline(uid) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        assertTrue(ws.connected.value)
        assertTrue(ws.activity.isOnline(uid))
        ws.close()
    }
}
