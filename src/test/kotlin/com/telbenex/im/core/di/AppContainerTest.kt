/*
 * Runs the real TelbenexApplication under Robolectric against the StubBackend that ScreenJobs
 * holds. It drives AppContainer through login, logout, a reply typed into a message notification,
 * and background receiving. Accounts and the app's login come from ScreenJobs helpers. Other users
 * act through call, which makes REST requests with their tokens, and through device, which opens a
 * second authenticated socket and queues every frame it is sent. Each test waits on observable
 * effects with waitFor: socket state, posted notifications and frames at the peer.
 */
package com.telbenex.im.core.di

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import androidx.core.app.RemoteInput
import com.google.gson.JsonParser
import com.telbenex.im.TelbenexApplication
import com.telbenex.im.core.conversation.ConvIdUtil
import com.telbenex.im.core.notification.BackgroundMessageController
import com.telbenex.im.core.notification.BackgroundMessageStatus
import com.telbenex.im.core.notification.MessageKeepAliveService
import com.telbenex.im.core.notification.NotificationActionReceiver
import com.telbenex.im.feature.ScreenJobs
import com.telbenex.im.feature.ScreenJobs.account
import com.telbenex.im.feature.ScreenJobs.login
import com.telbenex.im.feature.ScreenJobs.waitFor
import com.telbenex.stub.StubBackend
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The real application as it starts in Robolectric: AppContainer, its socket, notification actions, background receiving. */
@RunWith(RobolectricTestRunner::class)
class AppContainerTest {
    companion object {
        private lateinit var backend: StubBackend

        // Before the application exists: its AppContainer builds the first OkHttpClient.
        @BeforeClass
        @JvmStatic
        fun startBackend() {
            backend = ScreenJobs.backend
        }
    }

    private val app = RuntimeEnvironment.getApplication()
    /**
     * A plain client for the other party's requests, distinct from the one AppContainer builds.
     */
    private val http = OkHttpClient()

    /** A REST call as another device would make it (a GET without [body]); returns the reply's `data`. */
    private fun call(path: String, body: String?, token: String? = null, form: Boolean = false) =
        http.newCall(
            Request.Builder().url("${backend.origin}/api/$path")
                .apply { if (token != null) header("Authorization", "Bearer $token") }
                .apply { if (body != null) post(body.toRequestBody((if (form) "application/x-www-form-urlencoded" else "application/json").toMediaType())) }
                .build(),
        ).execute().use { JsonParser.parseString(it.body!!.string()).asJsonObject.get("data") }


    /** A second device of [token]'s account: the frames it is sent, in order. */
    private fun device(token: String): Pair<WebSocket, LinkedBlockingQueue<String>> {
        // Frames are added from OkHttp's listener thread, so tests read this blocking queue with
        // poll or any without extra locking.
        val frames = LinkedBlockingQueue<String>()
        val socket = http.newWebSocket(
            Request.Builder().url("wss://127.0.0.1:${backend.port}/ws").build(),
            object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    webSocket.send("""{"type":"AUTH","data":"$token"}""")
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    frames += text
                }
            },
        )
        return socket to frames
    }

    @Test
    fun loginOpensTheSocketAndLogoutClosesIt() {
        assertTrue(app is TelbenexApplication)
        account("di_alice")
        login("di_alice")
        AppContainer.authRepository.logout()
        // The socket closes after logout returns, so the test polls connected instead of asserting
        // it at once.
        waitFor("socket closed") { !AppContainer.wsClient.connected.value }
        assertFalse(AppContainer.sessionManager.loggedIn.value)
    }

    @Test
    fun replyFromTheMessageNotificationReachesThePeer() {
        val (alice, aliceToken) = account("di_carol")
        val (bob, bobToken) = account("di_dave")
        // Alice sends a friend request, and Bob handles the first request he has received with
        // status=1. All of this goes through form posts with their own tokens, before the app logs
        // in as Alice.
        call("friend/request/send", "toUserId=$bob", aliceToken, form = true)
        val requestId = call("friend/request/received", null, bobToken).asJsonArray[0].asJsonObject["id"].asLong
        call("friend/request/handle", "requestId=$requestId&status=1", bobToken, form = true)
        login("di_carol")
        // Bob writes; the app raises a notification for the chat with a reply action.
        val convId = ConvIdUtil.privateConvId(alice, bob)
        val (socket, frames) = device(bobToken)
        // Bob waits for WS_READY before sending, so the message goes out on an authenticated
        // socket.
        waitFor("peer ready") { frames.any { "WS_READY" in it } }
        // payload is a JSON string nested inside the frame, hence the escaped quotes. msgId is
        // random, so each run sends a new id.
        socket.send(
            """{"type":"PRIVATE","data":{"msgId":"${UUID.randomUUID()}","convId":$convId,"toUid":$alice,""" +
                """"msgType":"text","payload":"{\"content\":\"在吗\"}","timestamp":${System.currentTimeMillis()}}}""",
        )
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        waitFor("message notification") { manager.allNotifications.any { it.actions?.isNotEmpty() == true } }
        // Picks the first notification that has actions, then the action on it that takes typed
        // input.
        val reply = manager.allNotifications.first { it.actions?.isNotEmpty() == true }.actions
            .first { it.remoteInputs?.isNotEmpty() == true }
        // What the system adds when the user types into the notification.
        val typed = Intent().also {
            // Puts the text under NotificationActionReceiver.REPLY_TEXT in the shape RemoteInput
            // uses, so the app reads it back through RemoteInput.
            RemoteInput.addResultsToIntent(
                arrayOf(RemoteInput.Builder(NotificationActionReceiver.REPLY_TEXT).build()),
                it,
                Bundle().apply { putCharSequence(NotificationActionReceiver.REPLY_TEXT, "马上到") },
            )
        }
        // Sending the action's PendingIntent with typed as the fill-in intent merges the reply
        // results into the intent the app receives.
        reply.actionIntent.send(app, 0, typed)
        waitFor("reply at the peer") {
            // Each check drains the frames queued so far and discards those that don't match. Only
            // a PRIVATE frame carrying the reply text ends the wait.
            generateSequence { frames.poll(50, TimeUnit.MILLISECONDS) }.any { "马上到" in it && "\"PRIVATE\"" in it }
        }
        // Closes with the normal-closure code 1000, so Bob's device leaves the stub backend.
        socket.close(1000, null)
    }

    @Test
    fun turningOnBackgroundReceivingStartsTheKeepAliveService() {
        account("di_erin")
        login("di_erin")
        // The setting is turned on before the resume is reported. The controller then reads
        // STARTING until the service's start command has run.
        AppContainer.notificationSettingsRepository.setBackgroundReceiveEnabled(true)
        // The controller keeps the first application of the process; Robolectric makes one a test,
        // so the resume is reported to it directly.
        BackgroundMessageController.onActivityResumed(Robolectric.buildActivity(Activity::class.java).setup().get())
        assertEquals(BackgroundMessageStatus.STARTING, BackgroundMessageController.status.value)
        // Robolectric does not run a service just because it was asked to start, so the test
        // creates it and delivers a start command itself. After that the status is RUNNING, and
        // the service has a foreground notification.
        val service = Robolectric.buildService(MessageKeepAliveService::class.java).create().startCommand(0, 1).get()
        assertEquals(BackgroundMessageStatus.RUNNING, BackgroundMessageController.status.value)
        assertNotNull(shadowOf(service).lastForegroundNotification)
    }
}
