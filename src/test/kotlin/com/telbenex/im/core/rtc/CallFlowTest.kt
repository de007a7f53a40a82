/*
 * Runs calls end to end against the StubBackend. The app side is AppContainer.callManager, driven
 * directly or through the composed call overlay, the recent-calls screen or the notification
 * action. The other side is Peer: a second account's socket speaking the call frames, plus an RTC
 * engine of its own in the call's channel. Each test logs the app in with ScreenJobs helpers and
 * trades CALL_INVITE, CALL_ACCEPT, CALL_START, CALL_REJECT and CALL_HANGUP frames with the peer.
 * It then waits on the call manager's phase and checks the chat message and recent-calls entry the
 * call leaves, through records.
 */
package com.telbenex.im.core.rtc

import android.Manifest
import android.app.NotificationManager
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.ding.rtc.DingRtcAuthInfo
import com.ding.rtc.DingRtcEngine
import com.ding.rtc.DingRtcEngineEventListener
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.telbenex.im.core.di.AppContainer
import com.telbenex.im.domain.model.RecentCall
import com.telbenex.im.feature.call.CallNotificationAction
import com.telbenex.im.feature.call.CallOverlayScreen
import com.telbenex.im.feature.call.RecentCallsScreen
import com.telbenex.im.feature.ScreenJobs
import com.telbenex.im.feature.ScreenJobs.account
import com.telbenex.im.feature.ScreenJobs.login
import com.telbenex.im.feature.ScreenJobs.waitFor
import com.telbenex.stub.StubBackend
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import kotlinx.coroutines.flow.first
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
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Calls as the signed-in app makes and takes them against the backend stand-in. The other party
 * is another device: a socket speaking the call protocol that joins the channel with the RTC
 * stand-in's engine.
 */
@RunWith(RobolectricTestRunner::class)
class CallFlowTest {
    companion object {
        private lateinit var backend: StubBackend

        // Before the application exists: its AppContainer builds the first OkHttpClient.
        @BeforeClass
        @JvmStatic
        fun startBackend() {
            backend = ScreenJobs.backend
        }
    }

    @get:Rule
    val compose = createComposeRule()

    private val app = RuntimeEnvironment.getApplication()

    init {
        // The compose rule's host activity: ui-test-manifest declares it, the app's manifest doesn't.
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
    }
    private val http = OkHttpClient()
    /**
     * A getter, so each use reads AppContainer.callManager afresh rather than a value captured
     * when the test object is built.
     */
    private val calls get() = AppContainer.callManager

    /**
     * Always a JSON POST with an optional bearer token. It returns the reply's data element.
     */
    private fun call(path: String, body: String, token: String? = null): JsonElement =
        http.newCall(
            Request.Builder().url("${backend.origin}/api/$path")
                .apply { if (token != null) header("Authorization", "Bearer $token") }
                .post(body.toRequestBody("application/json".toMediaType()))
                .build(),
        ).execute().use { JsonParser.parseString(it.body!!.string()).asJsonObject.get("data") }


    private fun phase() = calls.state.value.phase

    /** The overlay as the app root shows it. */
    private fun showOverlay() = compose.setContent {
        val state by calls.state.collectAsState()
        // The overlay is composed only while the call state is active, so after the call ends it
        // leaves the tree.
        if (state.active) {
            // Each overlay control calls straight into a call manager method, so every tap shows
            // up in calls.state.
            CallOverlayScreen(
                state, calls::accept, calls::reject, calls::cancelOrHangup, calls::toggleMic, calls::toggleSpeaker,
                calls::toggleCamera, calls::switchCamera, calls::minimize, calls::restore,
            )
        }
    }

    /** The call's records: its chat message and its recent-calls entry, once both are written. */
    private fun records(callId: String): Pair<com.telbenex.im.data.local.entity.MessageEntity, RecentCall> {
        var found: Pair<com.telbenex.im.data.local.entity.MessageEntity, RecentCall>? = null
        waitFor("records of $callId") {
            runBlocking {
                // A call's chat message is stored with msgId "call:" followed by the call id. The
                // recent-calls entry uses the call id itself.
                val message = AppContainer.database().messageDao().listAll().firstOrNull { it.msgId == "call:$callId" }
                val recent = AppContainer.recentCalls.observe().first().firstOrNull { it.id == callId }
                // found is set only once both records exist, so the wait keeps polling until the
                // later of the two writes is visible.
                if (message != null && recent != null) found = message to recent
            }
            found != null
        }
        return found!!
    }

    /**
     * The other party, signed in with token. It has its own socket to the stub backend and, after
     * join, its own engine in the call's channel.
     */
    private inner class Peer(val uid: Long, private val token: String) {
        /**
         * Each received frame is parsed into a JSON object on OkHttp's listener thread and queued
         * here.
         */
        private val frames = LinkedBlockingQueue<JsonObject>()
        private val socket = http.newWebSocket(
            Request.Builder().url("wss://127.0.0.1:${backend.port}/ws").build(),
            object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    webSocket.send("""{"type":"AUTH","data":"$token"}""")
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    frames += JsonParser.parseString(text).asJsonObject
                }
            },
        )
        /** True once the app's engine is seen in the channel. */
        @Volatile var seesApp = false

        /**
         * Property initialisers run in declaration order, so frames and socket exist before this
         * wait. The constructor returns only after the stub backend has sent WS_READY.
         */
        init {
            await("WS_READY")
        }

        /**
         * The frame holds only the call id, which is all these control messages carry here.
         */
        fun send(type: String, callId: String) = socket.send("""{"type":"$type","data":{"callId":"$callId"}}""")

        /** The data of the next frame of [type]; other frames are skipped. */
        fun await(type: String): JsonObject {
            var data: JsonObject? = null
            waitFor(type) {
                // Frames drained before the match are lost, whatever their type, so a later await
                // cannot see them. A matching frame whose data is not an object is dropped too,
                // and the wait goes on.
                data = generateSequence { frames.poll() }.firstOrNull { it["type"].asString == type }
                    ?.get("data")?.takeIf { it.isJsonObject }?.asJsonObject
                data != null
            }
            return data!!
        }

        /** Calls [to] as the app does: a grant from rtc/token, then the invite. */
        fun invite(to: Long): String {
            // Requests the grant as the peer, with an empty channelId. The appId, channelId and
            // callerToken it returns go into the invite.
            val grant = call("rtc/token", """{"channelId":"","fromUid":$uid,"toUid":$to}""", token).asJsonObject
            val callId = UUID.randomUUID().toString()
            // Invites from the peer are always audio.
            socket.send(
                """{"type":"CALL_INVITE","data":{"callId":"$callId","fromUid":$uid,"fromNick":"对端","toUid":$to,""" +
                    """"appId":"${grant["appId"].asString}","channelId":"${grant["channelId"].asString}",""" +
                    """"callerToken":"${grant["callerToken"].asString}","mediaType":"audio"}}""",
            )
            return callId
        }

        fun join(start: JsonObject) {
            // Creates a second engine in the same process for the peer's side of the channel.
            DingRtcEngine.create(app, "").apply {
                setRtcEngineEventListener(object : DingRtcEngineEventListener() {
                    override fun onRemoteUserOnLineNotify(uid: String?, elapsed: Int) {
                        // Reassigned on every online notice, so it is true only while the last
                        // user reported coming online is the app's uid.
                        seesApp = uid == AppContainer.sessionManager.uid.toString()
                    }
                })
                // Joins under the peer's uid with the appId, channelId and tokenSelf from the
                // CALL_START frame.
                joinChannel(
                    DingRtcAuthInfo().apply {
                        appId = start["appId"].asString
                        channelId = start["channelId"].asString
                        userId = uid.toString()
                        this.token = start["tokenSelf"].asString
                    },
                    "对端",
                )
            }
        }
    }

    @Test
    fun placedVideoCallConnectsWorksItsControlsAndIsRecordedOnHangUp() {
        val (bob, bobToken) = account("call_bob")
        val (alice, _) = account("call_alice")
        login("call_alice")
        val peer = Peer(bob, bobToken)
        showOverlay()
        calls.startOutgoing(bob, "bob", CallMediaType.Video)
        val invite = peer.await("CALL_INVITE")
        val callId = invite["callId"].asString
        assertEquals("video", invite["mediaType"].asString)
        // The peer accepts, and the next CALL_START it receives holds the grant it joins with.
        peer.send("CALL_ACCEPT", callId)
        peer.join(peer.await("CALL_START"))
        // Waits for both sides: the app's phase reaching InCall and the peer's engine seeing the
        // app's uid online.
        waitFor("both in the channel") { phase() == CallPhase.InCall && peer.seesApp }

        // Three taps on the overlay. Afterwards the mic is muted and the camera is off, and the
        // speaker, which was on in this video call, is turned off.
        compose.onNodeWithText("静音").performClick()
        compose.onNodeWithText("关闭摄像头").performClick()
        compose.onNodeWithText("扬声器已开").performClick()
        compose.waitForIdle()
        with(calls.state.value) { assertEquals(listOf(true, true, false), listOf(micMuted, cameraMuted, speakerOn)) }
        // The minimise and restore controls are found by content description. After restoring, the
        // state is no longer minimized.
        compose.onNodeWithContentDescription("最小化").performClick()
        compose.onNodeWithContentDescription("恢复通话").performClick()
        assertFalse(calls.state.value.minimized)

        // Hanging up from the overlay sends CALL_HANGUP to the peer and returns the phase to Idle.
        compose.onNodeWithText("挂断").performClick()
        peer.await("CALL_HANGUP")
        waitFor("ended") { phase() == CallPhase.Idle }
        val (message, recent) = records(callId)
        // The chat record is of type video_call and comes from Alice, the caller. The recent entry
        // carries the outgoing direction and the connected outcome.
        assertEquals("video_call" to alice, message.msgType to message.fromUid)
        assertEquals(listOf("呼出", "已接通"), listOf(recent.direction, recent.outcome))
    }

    @Test
    fun incomingCallRingsAndIsAnsweredFromItsNotification() {
        val (alice, _) = account("call_carol")
        val (bob, bobToken) = account("call_dave")
        login("call_carol")
        // The grants come before the invite, so they are in place when the app starts ringing.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        val peer = Peer(bob, bobToken)
        // The peer places the call, and the app must reach Ringing before its notification is
        // looked for.
        val callId = peer.invite(alice)
        waitFor("ringing") { phase() == CallPhase.Ringing }
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Polls until a posted notification has an action with the answer title.
        waitFor("ringing notification") { manager.allNotifications.any { n -> n.actions?.any { it.title.toString() == "接听" } == true } }
        // The answer action opens the app with the call; the root hands its extras to this.
        val answer = shadowOf(manager.allNotifications.flatMap { it.actions.orEmpty().toList() }.first { it.title.toString() == "接听" }.actionIntent).savedIntent
        // Composes what the root does with the answer extras: the call id, and the accept flag,
        // which is false if absent.
        compose.setContent {
            CallNotificationAction(answer.getStringExtra(CallNotifications.EXTRA_CALL_ID), answer.getBooleanExtra(CallNotifications.EXTRA_ACCEPT, false)) {}
        }
        // Answering leads to CALL_START at the peer, which then joins the channel.
        peer.join(peer.await("CALL_START"))
        waitFor("both in the channel") { phase() == CallPhase.InCall && peer.seesApp }

        // This time the peer ends the call.
        peer.send("CALL_HANGUP", callId)
        waitFor("ended") { phase() == CallPhase.Idle }
        val (message, recent) = records(callId)
        // fromUid is Bob, the caller. The entry carries the incoming direction and the connected
        // outcome.
        assertEquals(bob, message.fromUid)
        assertEquals(listOf("呼入", "已接通"), listOf(recent.direction, recent.outcome))
    }

    @Test
    fun callsDeclinedOnEitherSideEndForBoth() {
        val (eve, _) = account("call_eve")
        val (frank, frankToken) = account("call_frank")
        login("call_eve")
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val peer = Peer(frank, frankToken)
        // Frank declines Eve's call.
        calls.startOutgoing(frank, "frank", CallMediaType.Audio)
        // The peer rejects the app's invite. The app returns to Idle, and the recent entry records
        // the rejected outcome.
        val declined = peer.await("CALL_INVITE")["callId"].asString
        peer.send("CALL_REJECT", declined)
        waitFor("ended") { phase() == CallPhase.Idle }
        assertEquals("已拒接", records(declined).second.outcome)

        // Eve declines Frank's call from the ringing notification.
        val rejected = peer.invite(eve)
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        waitFor("ringing notification") { manager.allNotifications.any { n -> n.actions?.any { it.title.toString() == "拒绝" } == true } }
        // Sends the reject action's PendingIntent without a fill-in intent, as a tap would.
        manager.allNotifications.flatMap { it.actions.orEmpty().toList() }.first { it.title.toString() == "拒绝" }.actionIntent.send()
        // The app reports the rejection to the peer with the same call id.
        assertEquals(rejected, peer.await("CALL_REJECT")["callId"].asString)
        waitFor("ended") { phase() == CallPhase.Idle }
        assertEquals("呼入" to "已拒接", records(rejected).second.let { it.direction to it.outcome })
    }

    @Test
    fun aCallPlacedRightAfterAFailedOneHungUpKeepsRinging() {
        val (ivan, ivanToken) = account("call_ivan")
        account("call_judy")
        login("call_judy")
        val peer = Peer(ivan, ivanToken)
        // No such user: the grant is refused and the failure shows until the user hangs up.
        calls.startOutgoing(ivan + 1_000_000, "nobody", CallMediaType.Audio)
        waitFor("failed") { calls.state.value.status != "正在发起通话…" }
        calls.cancelOrHangup()
        waitFor("ended") { phase() == CallPhase.Idle }
        calls.startOutgoing(ivan, "ivan", CallMediaType.Audio)
        val callId = peer.await("CALL_INVITE")["callId"].asString
        // Past the failed call's 1.4 s reset, the main looper running meanwhile.
        val past = System.currentTimeMillis() + 2_000
        waitFor("2 s") { System.currentTimeMillis() > past }
        // The new call's id and its Outgoing phase must survive the failed call's delayed reset.
        assertEquals(callId to CallPhase.Outgoing, calls.state.value.let { it.callId to it.phase })
        calls.cancelOrHangup()
        waitFor("hung up") { phase() == CallPhase.Idle }
    }

    @Test
    fun recentCallsImportChatRecordsFilterCallBackAndDelete() {
        val (heidi, _) = account("call_heidi")
        account("call_grace")
        login("call_grace")
        // A call the chat recorded before the list had it.
        runBlocking { AppContainer.chatRepository.addPrivateCallRecord(heidi, "earlier", true, "视频通话", 65, true) }
        var callBack: RecentCall? = null
        // onCall keeps the entry that the call-back button passes.
        compose.setContent { RecentCallsScreen(onBack = {}, onOpenChat = { _, _ -> }, onOpenPerson = {}, onCall = { callBack = it }) }
        // Waits up to 15 s for the record added through the chat repository to show in the list.
        compose.waitUntil(15_000) { runCatching { compose.onNodeWithText("视频 · 未知 · 视频通话 · 1:05").assertExists() }.isSuccess }

        // Under the missed filter the list is empty, so this record does not count as missed.
        compose.onNodeWithText("未接").performClick()
        compose.onNodeWithText("暂无未接来电").assertExists()
        compose.onNodeWithText("全部").performClick()
        // Typing a name that matches no call shows the no-match message. Clearing the field brings
        // the full list back.
        compose.onNode(hasSetTextAction()).performTextInput("无此人")
        compose.onNodeWithText("没有找到该联系人的通话记录").assertExists()
        compose.onNode(hasSetTextAction()).performTextClearance()

        compose.onNodeWithContentDescription("回拨").performClick()
        // Calling back passes the entry's peer uid and its video flag.
        assertEquals(heidi to true, callBack?.let { it.peerUid to it.video })

        // Clearing asks for confirmation, and the delete button confirms it.
        compose.onNodeWithText("清空").performClick()
        compose.onNodeWithText("删除").performClick()
        compose.waitUntil(15_000) { runCatching { compose.onNodeWithText("暂无通话记录").assertExists() }.isSuccess }
        // The repository is read directly as well, so the empty screen is not just a filtered
        // view.
        assertTrue(runBlocking { AppContainer.recentCalls.observe().first() }.isEmpty())
    }
}
