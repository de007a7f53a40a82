package com.telbenex.im.feature

import android.os.Looper
import com.google.gson.JsonParser
import com.telbenex.im.core.di.AppContainer
import com.telbenex.stub.StubBackend
import java.security.Security
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.conscrypt.Conscrypt
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** What the screen job tests share: the stand-in, waiting on the view models, fresh accounts. */
object ScreenJobs {
    // Before the application exists: its AppContainer builds the first OkHttpClient. Robolectric puts
    // Conscrypt first only when it sets up each test, so it is put there now for the stand-in's TLS server.
    val backend: StubBackend by lazy {
        Security.insertProviderAt(Conscrypt.newProvider(), 1)
        StubBackend.start()
    }

    /** Runs the main looper until [check] holds: view models work on Main, their requests elsewhere. */
    fun waitFor(what: String, check: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!check()) {
            assertTrue("timed out: $what", System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** A new user name and phone number, unique in the stand-in. */
    fun newName(): Pair<String, String> {
        val n = System.nanoTime() % 1_000_000_000
        return "u$n" to "139" + "%08d".format(n % 100_000_000)
    }

    /** Registers [name] through the app's repository and logs it in. */
    fun loggedIn(name: String, phone: String, password: String = "abc123") = runBlocking {
        val auth = AppContainer.authRepository
        auth.sendRegisterSmsCode(phone, "").getOrThrow()
        auth.register(name, password, phone, backend.smsCode(phone)!!, "", null, null).getOrThrow()
        auth.login(name, password).getOrThrow()
    }

    /** Collects the flow (so WhileSubscribed sources run) until [check] holds; returns that value. */
    fun <T> StateFlow<T>.await(what: String, check: (T) -> Boolean): T {
        val job = CoroutineScope(Dispatchers.Main).launch { collect {} }
        try {
            waitFor(what) { check(value) }
        } finally {
            job.cancel()
        }
        return value
    }

    /** Registers [name] at the stand-in as another device does; returns its uid and that device's token. */
    fun account(name: String): Pair<Long, String> {
        fun call(path: String, body: String) = OkHttpClient().newCall(
            Request.Builder().url("${backend.origin}/api/$path").post(body.toRequestBody("application/json".toMediaType())).build(),
        ).execute().use { JsonParser.parseString(it.body!!.string()).asJsonObject.get("data") }
        val phone = "137" + (10_000_000 + name.hashCode().mod(89_999_999))
        call("sms/sendCode", """{"phone":"$phone","scene":"register"}""")
        call("auth/register", """{"username":"$name","password":"secret1","phone":"$phone","smsCode":"${backend.smsCode(phone)}"}""")
        val login = call("auth/login", """{"username":"$name","password":"secret1"}""").asJsonObject
        return login["uid"].asLong to login["token"].asString
    }

    /** Logs [name] in through the app and waits for its socket. */
    fun login(name: String) {
        // Lets the start-up watchers take the logged-out state before the login replaces it.
        Thread.sleep(300)
        assertTrue(runBlocking { AppContainer.authRepository.login(name, "secret1") }.isSuccess)
        waitFor("WS_READY") { AppContainer.wsClient.connected.value }
    }
}
