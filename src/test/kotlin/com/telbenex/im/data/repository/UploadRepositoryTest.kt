/*
 * Tests UploadRepository against StubBackend over HTTP. A user is registered and logged in through
 * the API so the session holds a token. Then a 9 MiB file and a 64 KiB photo are uploaded, and
 * each returned URL is fetched back to compare its bytes with the source.
 */
package com.telbenex.im.data.repository

import android.app.Application
import android.net.Uri
import com.telbenex.im.core.config.ClientEndpointManager
import com.telbenex.im.core.network.ApiClientFactory
import com.telbenex.im.core.network.LoginRequest
import com.telbenex.im.core.network.RegisterRequest
import com.telbenex.im.core.network.SmsCodeRequest
import com.telbenex.im.core.session.SessionManager
import com.telbenex.stub.StubBackend
import java.io.File
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

// Every media upload: upload/oss/init, the file to the OSS endpoint the grant names, then complete.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UploadRepositoryTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Started for each test instance; tearDown shuts it down.
     */
    private val backend = StubBackend.start()

    @After
    fun tearDown() = backend.shutdown()

    @Test
    fun uploadsComeBackAsUrlsServingTheSameBytes() = runBlocking {
        val session = SessionManager(context)
        val api = ApiClientFactory(session, ClientEndpointManager().also { it.start() }).api
        api.sendSmsCode(SmsCodeRequest("13900000001"))
        // StubBackend keeps the last code sent to each phone, so the test reads it rather than
        // receiving an SMS.
        val code = backend.accounts.lastCodes.getValue("13900000001")
        api.register(RegisterRequest("uploader", "abc12345", "13900000001", code, null))
        val login = api.login(LoginRequest("uploader", "abc12345", "android", "device-1")).body()!!.data!!
        // The api was built from this session, so the upload calls that follow carry the saved
        // token.
        session.saveLogin(login.token!!, login.uid!!, "uploader", "uploader", null, null, "uploader")

        // 9 MiB against the 4 MiB parts the grant names: a multipart upload of three parts, which
        // the stand-in joins in part-number order.
        val bytes = Random(7).nextBytes(9 shl 20)
        val file = File(context.cacheDir, "clip.mp4").apply { writeBytes(bytes) }
        val progress = mutableListOf<Float>()
        // The callback's values are kept in order so that the last one can be checked.
        val url = UploadRepository(context, api).uploadFile(file, "video", "video/mp4") { progress += it }.getOrThrow()

        // Progress finishes at exactly 1f.
        assertEquals(1f, progress.last())
        // Fetching the URL with a plain client shows that the file is served back byte for byte,
        // not merely accepted.
        val served = OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { it.body!!.bytes() }
        assertArrayEquals(bytes, served)

        // Picked media (moments, complaint evidence) is read through the content resolver and
        // goes up in a single put.
        val photo = File(context.cacheDir, "photo.jpg").apply { writeBytes(bytes.copyOf(64 shl 10)) }
        // This upload goes through a file Uri and the Context rather than a File.
        val photoUrl = UploadRepository(context, api).uploadMedia(context, Uri.fromFile(photo), "moment").getOrThrow()
        val photoServed = OkHttpClient().newCall(Request.Builder().url(photoUrl).build()).execute().use { it.body!!.bytes() }
        assertArrayEquals(photo.readBytes(), photoServed)
    }
}
