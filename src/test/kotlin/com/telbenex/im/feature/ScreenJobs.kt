package com.telbenex.im.feature

import android.os.Looper
import com.telbenex.im.core.di.AppContainer
import com.telbenex.stub.StubBackend
import java.security.Security
import kotlinx.coroutines.runBlocking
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
}
