/*
 * Runs one-to-one audio and video calls: it keeps a single call's state in a StateFlow, exchanges
 * CALL_* signaling messages over the WebSocket client, and drives the RTC engine, audio routing
 * and ring loop. An outgoing call fetches an RTC token, then sends CALL_INVITE. An incoming call
 * arrives through onInvite and rings with a 30-second countdown. Either side reaches onStart,
 * which picks a token and joins RTC, and the join callback moves the call to InCall and starts the
 * timer. Every ending path writes at most one call record per callId and calls reset, which tears
 * everything down inside a coroutine, so the state returns to idle asynchronously.
 */
package com.telbenex.im.core.rtc

import android.content.Context
import android.view.View
import com.google.gson.JsonObject
import com.telbenex.im.core.di.AppContainer
import com.telbenex.im.core.network.RtcTokenRequest
import com.telbenex.im.core.network.longOrZero
import com.telbenex.im.core.network.stringOrNull
import com.telbenex.im.core.network.TelbenexApi
import com.telbenex.im.core.session.SessionManager
import com.telbenex.im.core.sound.AppSoundPlayer
import com.telbenex.im.core.ws.TelbenexWsClient
import com.telbenex.im.domain.model.RecentCall
import java.util.UUID
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CallManager(
    context: Context,
    private val api: TelbenexApi,
    private val wsClient: TelbenexWsClient,
    private val sessionManager: SessionManager,
    private val soundPlayer: AppSoundPlayer,
    private val chatRepository: com.telbenex.im.data.repository.ChatRepository,
    private val scope: CoroutineScope
) {
    /**
     * Engine wrapper shared by every call; reset leaves it through rtc.leave() but keeps the
     * instance for the next call.
     */
    private val rtc = DingRtcClient(context)
    /**
     * Owns audio focus and routing between begin and end, and reports speaker and focus changes
     * back through the callbacks set in init.
     */
    private val audioController = CallAudioController(context)

    /**
     * Single source of truth for the UI; every transition either copies the current value or
     * replaces it with a fresh CallUiState when idle.
     */
    private val _state = MutableStateFlow(CallUiState())
    val state: StateFlow<CallUiState> = _state

    /**
     * Handles to the coroutines tied to the current call, so reset and the guards can cancel them
     * or detect that one is still running.
     */
    private var incomingJob: Job? = null
    private var timerJob: Job? = null
    private var rtcJoinJob: Job? = null
    private var cameraToggleJob: Job? = null
    private var resetJob: Job? = null
    /**
     * Call ids that already have a record written or pending, capped at 40, so the several ending
     * paths of one call record it only once.
     */
    private val recordedCallIds = ArrayDeque<String>()

    init {
        // Route changes reported outside a call are dropped, so an idle state never gets a stale
        // speaker flag.
        audioController.onSpeakerChanged = { on ->
            _state.update { if (it.active) it.copy(speakerOn = on) else it }
        }
        // When another app takes audio focus mid-call, the mic is muted both in the UI state and
        // in the engine, so the two stay in agreement.
        audioController.onFocusLost = {
            if (_state.value.active) {
                _state.update {
                    it.copy(
                        status = "声音被其他应用占用，麦克风已静音",
                        micMuted = true
                    )
                }
                scope.launch { runCatching { rtc.muteMic(true) } }
            }
        }
    }

    /**
     * Re-reads the current audio route, for example after a headset is plugged in or removed.
     */
    fun refreshAudioRoute() {
        audioController.refreshRoute()
    }

    /**
     * Uses the immediate reset, so no call state, ring loop or RTC session survives into the next
     * account.
     */
    fun closeForLogout() {
        reset()
    }

    fun startOutgoing(peerUid: Long, peerName: String, mediaType: CallMediaType) {
        // Rejects an invalid peer id, a call to yourself, and any new call while the state still
        // holds a call, including one whose delayed reset has not yet run.
        if (peerUid <= 0 || peerUid == sessionManager.uid || _state.value.active) return
        val callId = UUID.randomUUID().toString()
        // The state is replaced rather than copied, so nothing from an earlier call carries over;
        // video calls start with the speaker on.
        _state.value =
            CallUiState(
                phase = CallPhase.Outgoing,
                ownerUid = sessionManager.uid,
                startedAt = System.currentTimeMillis(),
                mediaType = mediaType,
                callId = callId,
                peerUid = peerUid,
                peerName = peerName,
                status = "正在发起通话…",
                speakerOn = mediaType == CallMediaType.Video
            )
        audioController.begin(mediaType == CallMediaType.Video)
        com.telbenex.im.core.log.AppFileLogger.i(
            TAG,
            "startOutgoing peerUid=$peerUid media=$mediaType"
        )
        // The rtc/token request comes before CALL_INVITE; a failure stays on screen for 1400 ms
        // before the state resets.
        scope.launch { startOutgoingCall(callId, peerUid, mediaType, peerName) }
    }

    /**
     * Runs in a coroutine after startOutgoing returns, so the user can cancel or replace the call
     * while the token request is in flight.
     */
    private suspend fun startOutgoingCall(
        callId: String,
        toUid: Long,
        mediaType: CallMediaType,
        toNick: String
    ) {
        try {
            // Channel id used when the server returns none, for example own uid 12 calling 34
            // gives call_<millis>_12_34.
            val fallbackRtcChannelId = "call_${System.currentTimeMillis()}_" +
                "${sessionManager.uid}_$toUid"
            val tokenResponse = api.rtcToken(
                RtcTokenRequest(
                    channelId = fallbackRtcChannelId,
                    fromUid = sessionManager.uid,
                    toUid = toUid
                )
            )
            val tokenBody = tokenResponse.body()
            val tokenData = tokenBody?.data
            if (tokenBody?.isSuccess == true && tokenData != null) {
                val currentState = _state.value
                // Drops a late token response if the call was cancelled or replaced during the
                // request, so it cannot overwrite a newer state or send an invite for a dead call.
                if (currentState.callId != callId || currentState.phase != CallPhase.Outgoing) return
                val rtcChannelId = tokenData.channelId.ifBlank { fallbackRtcChannelId }
                val maskedAppId = tokenData.appId.maskTail()
                val maskedCaller = tokenData.callerToken.maskTail()
                // Only masked forms of the app id and tokens reach the log.
                val maskedCallee = tokenData.calleeToken.maskTail()
                com.telbenex.im.core.log.AppFileLogger.i(
                    TAG,
                    "rtcToken ok callId=$callId channel=$rtcChannelId " +
                        "appId=$maskedAppId caller=$maskedCaller callee=$maskedCallee"
                )
                // The caller keeps its own callerToken in state, and joinRtc uses it once
                // CALL_START arrives.
                _state.update {
                    it.copy(
                        channelId = rtcChannelId,
                        appId = tokenData.appId,
                        token = tokenData.callerToken,
                        status = "等待对方接听..."
                    )
                }

                // The ringback loop starts only after the token succeeds, so a failed request
                // never rings.
                soundPlayer.playCallLoop()
                val caller = sessionManager.profile.value
                // The peer is sent the callee token under token and tokenSelf, falling back to the
                // caller's token when the callee token is blank; the receiver's onInvite looks up
                // calleeToken first.
                val token = tokenData.calleeToken.ifBlank { tokenData.callerToken }
                wsClient.send(
                    "CALL_INVITE",
                    mapOf(
                        "callId" to callId,
                        "fromUid" to sessionManager.uid,
                        "toNick" to toNick,
                        "toUid" to toUid,
                        "appId" to tokenData.appId,
                        "channelId" to rtcChannelId,
                        "token" to token,
                        "tokenSelf" to token,
                        "tokenPeer" to tokenData.callerToken,
                        "callerToken" to tokenData.callerToken,
                        "calleeToken" to tokenData.calleeToken,
                        "fromNick" to caller.nickname.ifBlank { "兔工通" },
                        "mediaType" to mediaType.name.lowercase()
                    )
                )
            } else {
                // A missing body, an unsuccessful response and missing data all take the same
                // failure path as a network exception.
                throw IllegalStateException(tokenBody?.displayMessage ?: "RTC Token 获取失败")
            }
        } catch (error: Throwable) {
            // A failure is shown only if this call is still the current one; a call already hung
            // up or replaced is left alone.
            if (_state.value.callId == callId) {
                com.telbenex.im.core.log.AppFileLogger.e(TAG, "startOutgoing failed", error)
                failAndReset(error.message ?: "发起通话失败")
            }
        }
    }

    /**
     * Handles an incoming CALL_INVITE payload; only masked fields are logged.
     */
    fun onInvite(data: JsonObject) {
        com.telbenex.im.core.log.AppFileLogger.i(
            TAG,
            "onInvite data=${data.safeCallPayload()}"
        )
        // While a call is active, the invite is answered with CALL_BUSY and the current call is
        // left untouched; a missing callId is sent as an empty string.
        if (_state.value.active) {
            wsClient.send("CALL_BUSY", mapOf("callId" to data.stringOrNull("callId").orEmpty()))
            return
        }
        // The media type is looked up under mediaType, callType and type; a case-insensitive
        // "video" means Video, and anything else, including no value, means Audio.
        val type =
            if (data.stringOrNull("mediaType", "callType", "type")
                    .equals("video", true)
            ) {
                CallMediaType.Video
            } else {
                CallMediaType.Audio
            }
        // The incoming token is looked up under the callee-side keys first; incomingLeft starts
        // the 30-second countdown that startIncomingCountdown runs.
        _state.value =
            CallUiState(
                phase = CallPhase.Ringing,
                ownerUid = sessionManager.uid,
                startedAt = System.currentTimeMillis(),
                incoming = true,
                mediaType = type,
                callId = data.stringOrNull("callId").orEmpty(),
                channelId = data.stringOrNull("channelId").orEmpty(),
                appId = data.stringOrNull("appId").orEmpty(),
                token = data.stringOrNull("calleeToken", "tokenSelf", "token", "tokenPeer").orEmpty(),
                gslbServer = data.stringOrNull("gslbServer"),
                peerUid = data.longOrZero("fromUid"),
                peerName = data.stringOrNull("fromNick", "peerNick").orEmpty().ifBlank { "对方" },
                status = if (type == CallMediaType.Video) "视频来电" else "语音来电",
                incomingLeft = 30,
                speakerOn = type == CallMediaType.Video
            )
        soundPlayer.playCallLoop()
        val currentForToken = _state.value
        com.telbenex.im.core.log.AppFileLogger.i(
            TAG,
            "ringing callId=${currentForToken.callId} peerUid=${currentForToken.peerUid} " +
                "media=${currentForToken.mediaType} token=${currentForToken.token.maskTail()}"
        )
        startIncomingCountdown()
    }

    /**
     * Does nothing unless the call is Ringing with a callId; RTC is not joined here but in
     * onStart, once the server confirms with CALL_START.
     */
    fun accept() {
        val current = _state.value
        if (current.phase != CallPhase.Ringing || current.callId.isBlank()) return
        com.telbenex.im.core.log.AppFileLogger.i(
            TAG,
            "accept callId=${current.callId} channel=${current.channelId} " +
                "appId=${current.appId.maskTail()} token=${current.token.maskTail()} media=${current.mediaType}"
        )
        // The countdown stops before the phase changes, so it cannot fire a missed-call reject on
        // a call that was just accepted.
        stopIncomingCountdown()
        soundPlayer.stopCallLoop()
        audioController.begin(current.speakerOn)
        _state.update { it.copy(phase = CallPhase.Connecting, status = "已接听，等待建立通话...") }
        wsClient.send(
            "CALL_ACCEPT",
            mapOf(
                "callId" to current.callId,
                "channelId" to current.channelId,
                "appId" to current.appId,
                "tokenSelf" to current.token,
                "uid" to sessionManager.uid,
                "mediaType" to current.mediaType.name.lowercase()
            )
        )
    }

    /**
     * User-initiated decline; a timed-out ring takes the same path with missed set.
     */
    fun reject() {
        rejectWithResult(missed = false)
    }

    /**
     * Shared by user decline and ring timeout: it sends CALL_REJECT only when a callId exists,
     * writes one record as sent by this side, then resets immediately.
     */
    private fun rejectWithResult(missed: Boolean) {
        val current = _state.value
        com.telbenex.im.core.log.AppFileLogger.i(TAG, "reject callId=${current.callId}")
        soundPlayer.stopCallLoop()
        if (current.callId.isNotBlank()) {
            wsClient.send("CALL_REJECT", mapOf("callId" to current.callId, "channelId" to current.channelId))
        }
        writeCallRecord(current, if (missed) "未接" else "已拒接" + callName(current.mediaType), 0, true)
        reset()
    }

    /**
     * Ends the call from this side; the signal sent and the record written depend on how far the
     * call got.
     */
    fun cancelOrHangup() {
        val current = _state.value
        com.telbenex.im.core.log.AppFileLogger.i(
            TAG,
            "cancelOrHangup phase=${current.phase} callId=${current.callId}"
        )
        soundPlayer.stopCallLoop()
        when (current.phase) {
            // The caller gave up before any answer; CALL_CANCEL goes to the peer uid so the callee
            // can stop ringing.
            CallPhase.Outgoing -> {
                wsClient.send(
                    "CALL_CANCEL",
                    mapOf("callId" to current.callId, "toUid" to current.peerUid)
                )
                writeCallRecord(current, "已取消" + callName(current.mediaType), 0, true)
            }

            // The record is written with fromMe false, unlike the other branches.
            CallPhase.Ringing -> {
                wsClient.send(
                    "CALL_CANCEL",
                    mapOf("callId" to current.callId, "toUid" to current.peerUid)
                )
                writeCallRecord(current, "未接" + callName(current.mediaType), 0, false)
            }

            // Accepted but not yet joined, so cancel rather than hangup is sent, and the record
            // has zero duration.
            CallPhase.Connecting -> {
                wsClient.send(
                    "CALL_CANCEL",
                    mapOf("callId" to current.callId, "toUid" to current.peerUid)
                )
                writeCallRecord(current, callName(current.mediaType) + "未接通", 0, true)
            }

            // Only a connected call sends CALL_HANGUP and records the elapsed seconds from the
            // timer as its duration.
            CallPhase.InCall -> {
                wsClient.send(
                    "CALL_HANGUP",
                    mapOf("callId" to current.callId, "channelId" to current.channelId)
                )
                writeCallRecord(current, callName(current.mediaType), current.seconds, true)
            }

            // Nothing is sent or recorded, but reset still runs below.
            CallPhase.Idle -> Unit
        }
        reset()
    }

    /**
     * The peer accepted; only the status text changes here, because the join waits for onStart.
     */
    fun onAccepted() {
        com.telbenex.im.core.log.AppFileLogger.i(TAG, "onAccepted")
        _state.update { it.copy(status = "对方已接听，正在建立通话...") }
    }

    /**
     * Handles CALL_START on both sides: it chooses the token for this user and fills any missing
     * connection fields before joining.
     */
    fun onStart(data: JsonObject) {
        com.telbenex.im.core.log.AppFileLogger.i(
            TAG,
            "onStart data=${data.safeCallPayload()}"
        )
        soundPlayer.stopCallLoop()
        val current = _state.value
        val selfUid = sessionManager.uid
        val callerUid = data.longOrZero("callerUid", "fromUid")
        val calleeUid = data.longOrZero("calleeUid", "toUid")
        // The token is chosen by role: if this user is the caller, the caller keys are tried; if
        // this user is the callee, the callee keys are tried; otherwise only the generic keys. For
        // example, with self uid 7 and callerUid 7, callerToken is used when present.
        val selectedToken = when {
            callerUid > 0 && callerUid == selfUid ->
                data.stringOrNull("callerToken", "tokenSelf", "token").orEmpty()
            calleeUid > 0 && calleeUid == selfUid ->
                data.stringOrNull("calleeToken", "tokenSelf", "token").orEmpty()
            else ->
                data.stringOrNull("tokenSelf", "token").orEmpty()
        }.ifBlank { current.token }
            .ifBlank { data.stringOrNull("callerToken", "calleeToken").orEmpty() }
        com.telbenex.im.core.log.AppFileLogger.i(
            TAG,
            "startJoin callId=${current.callId} selfUid=$selfUid callerUid=$callerUid calleeUid=$calleeUid " +
                "peerUid=${current.peerUid} media=${current.mediaType} appId=${data.stringOrNull("appId").orEmpty().ifBlank { current.appId }.maskTail()} " +
                "channel=${data.stringOrNull("channelId").orEmpty().ifBlank { current.channelId }} token=${selectedToken.maskTail()}"
        )
        // Each field keeps its existing value when the payload's value is blank, absent or not
        // positive, so a sparse CALL_START cannot erase data from the invite or token step.
        _state.update {
            it.copy(
                phase = CallPhase.Connecting,
                mediaType = current.mediaType,
                appId = data.stringOrNull("appId").orEmpty().ifBlank { it.appId },
                channelId = data.stringOrNull("channelId").orEmpty().ifBlank { it.channelId },
                token = selectedToken,
                gslbServer = data.stringOrNull("gslbServer") ?: it.gslbServer,
                peerUid = data.longOrZero("peerUid").takeIf { value -> value > 0 } ?: it.peerUid,
                peerName = data.stringOrNull("peerNick").orEmpty().ifBlank { it.peerName },
                status = "正在加入通话..."
            )
        }
        joinRtc()
    }

    /**
     * Used for peer cancel, reject or busy signals and for the RTC remote-left callback; the
     * reason is mapped to record text.
     */
    fun onRemoteEnd(reason: String = "通话已结束") {
        com.telbenex.im.core.log.AppFileLogger.i(
            TAG,
            "onRemoteEnd reason=$reason"
        )
        val current = _state.value
        soundPlayer.stopCallLoop()
        _state.update { it.copy(status = reason) }
        // Duration counts only when the call reached InCall; otherwise the record shows zero
        // seconds.
        writeCallRecord(current, remoteEndRecordText(current, reason), if (current.phase == CallPhase.InCall) current.seconds else 0, false)
        // The status shown above lasts only until the reset coroutine replaces the whole state.
        reset()
    }

    /**
     * The state flips at once and the engine call runs in the background; an engine failure is
     * swallowed, so the UI flag can disagree with the engine.
     */
    fun toggleMic() {
        val muted = !_state.value.micMuted
        _state.update { it.copy(micMuted = muted) }
        scope.launch { runCatching { rtc.muteMic(muted) } }
    }

    private suspend fun muteMicOnStart() {
        runCatching { rtc.muteMic(true) }
    }

    /**
     * Ignored while an earlier toggle is still held, and for audio calls.
     */
    fun toggleCamera() {
        if (cameraToggleJob?.isActive == true) return
        val current = _state.value
        if (!current.isVideo) return
        val disabled = !current.cameraMuted
        // The UI updates first; if the engine rejects the change or throws, the flag is restored
        // to its previous value.
        _state.update { it.copy(cameraMuted = disabled) }
        cameraToggleJob =
            scope.launch {
                runCatching {
                    check(rtc.muteCamera(disabled)) { "Camera toggle was rejected by RTC engine" }
                }.onFailure { error ->
                    com.telbenex.im.core.log.AppFileLogger.e(
                        TAG,
                        "toggleCamera failed",
                        error
                    )
                    _state.update { it.copy(cameraMuted = !disabled) }
                }
                // Hold the toggle briefly so a fast double tap cannot start an overlapping toggle.
                delay(350)
                // Clearing the handle after the hold lets the next toggle through.
                cameraToggleJob = null
            }
    }

    fun switchCamera() {
        scope.launch { runCatching { rtc.switchCamera() } }
    }

    /**
     * The flag, the audio controller and the engine are set in that order, and the route is read
     * again after the engine has switched.
     */
    fun toggleSpeaker() {
        val speakerOn = !_state.value.speakerOn
        com.telbenex.im.core.log.AppFileLogger.i(
            TAG,
            "toggleSpeaker speakerOn=$speakerOn"
        )
        _state.update { it.copy(speakerOn = speakerOn) }
        audioController.setSpeaker(speakerOn)
        scope.launch {
            runCatching { rtc.setSpeakerphone(speakerOn) }
            audioController.refreshRoute()
        }
    }

    /**
     * Only a UI flag; the call and its media keep running.
     */
    fun minimize() {
        com.telbenex.im.core.log.AppFileLogger.i(TAG, "minimize")
        _state.update { it.copy(minimized = true) }
    }

    fun restore() {
        com.telbenex.im.core.log.AppFileLogger.i(TAG, "restore")
        _state.update { it.copy(minimized = false) }
    }

    /**
     * Returns null if the engine cannot create a view, so callers must handle a missing render
     * surface.
     */
    fun createRenderView(context: Context): View? {
        return runCatching { rtc.createRenderView(context) }
            .onFailure { error ->
                com.telbenex.im.core.log.AppFileLogger.e(
                    TAG,
                    "createRenderView failed",
                    error
                )
            }
            .getOrNull()
    }

    fun bindLocalView(view: View) {
        com.telbenex.im.core.log.AppFileLogger.i(TAG, "bindLocalView")
        rtc.bindLocalView(view)
    }

    /**
     * The uid is the engine's string user id, the same form join uses for this user's own id.
     */
    fun bindRemoteView(uid: String, view: View) {
        com.telbenex.im.core.log.AppFileLogger.i(
            TAG,
            "bindRemoteView uid=$uid"
        )
        rtc.bindRemoteView(uid, view)
    }

    /**
     * Joins the RTC channel using the appId, channelId and token in state; it is reached only from
     * onStart.
     */
    private fun joinRtc() {
        val current = _state.value
        com.telbenex.im.core.log.AppFileLogger.i(
            TAG,
            "joinRtc phase=${current.phase} activeJob=${rtcJoinJob?.isActive == true} " +
                "callId=${current.callId} media=${current.mediaType} " +
                "appId=${current.appId.maskTail()} channel=${current.channelId} token=${current.token.maskTail()}"
        )
        // Already connected, or a join is in flight: a repeated CALL_START does not start a second
        // join.
        if (current.phase == CallPhase.InCall) return
        if (rtcJoinJob?.isActive == true) return
        // All three values are required; if any is blank, the join is not attempted and the
        // failure is shown instead.
        if (current.appId.isBlank() || current.channelId.isBlank() || current.token.isBlank()) {
            com.telbenex.im.core.log.AppFileLogger.w(TAG, "joinRtc missing params")
            showJoinFailure("RTC 参数缺失，请检查 /rtc/token 和 CALL_START")
            return
        }
        rtcJoinJob =
            scope.launch {
                runCatching {
                    // The state is read once, before the coroutine starts, so the join uses the
                    // values that existed when the join was requested.
                    audioController.begin(current.speakerOn)
                    rtc.create(
                        onJoinOk = {
                            audioController.refreshRoute()
                            com.telbenex.im.core.log.AppFileLogger.i(TAG, "rtc onJoinOk")
                            _state.update {
                                // A reset that happened before the engine confirmed leaves the
                                // state Idle; that state is left as it is, so a late callback
                                // cannot bring a finished call back.
                                if (it.phase == CallPhase.Idle) {
                                    it
                                } else {
                                    // The timer restarts from zero at the moment media is actually
                                    // connected, not when the call was accepted.
                                    it.copy(phase = CallPhase.InCall, status = "通话中", seconds = 0)
                                }
                            }
                            startTimer()
                        },
                        onJoinFail = { code: Int, desc: String ->
                            com.telbenex.im.core.log.AppFileLogger.w(
                                TAG,
                                "rtc onJoinFail code=$code desc=$desc"
                            )
                            showJoinFailure("加入失败：$code ${desc.ifBlank { "请检查 RTC Token、AppId、频道号或网络" }}")
                        },
                        onRemoteLeft = {
                            com.telbenex.im.core.log.AppFileLogger.i(TAG, "rtc onRemoteLeft")
                            onRemoteEnd("对方已离开")
                        }
                    )
                    // This user joins under their numeric uid as a string, with their nickname or,
                    // if it is blank, the uid as display name.
                    rtc.join(
                        appId = current.appId,
                        channelId = current.channelId,
                        userId = sessionManager.uid.toString(),
                        token = current.token,
                        nick =
                            sessionManager.profile.value.nickname.ifBlank {
                                sessionManager.uid.toString()
                            },
                        gslbServer = current.gslbServer,
                        mediaType = current.mediaType,
                        speakerOn = current.speakerOn
                    )
                }.onFailure { error ->
                    com.telbenex.im.core.log.AppFileLogger.e(TAG, "joinRtc failed", error)
                    showJoinFailure(error.message ?: "加入通话失败")
                }
                // Clearing the handle lets a later onStart try again after a failure.
                rtcJoinJob = null
            }
    }

    /**
     * Stops the timer and audio and records a failed connection, but does not reset: the call
     * stays in Connecting with the error text until the user ends it or the peer does.
     */
    private fun showJoinFailure(message: String) {
        com.telbenex.im.core.log.AppFileLogger.w(
            TAG,
            "showJoinFailure message=$message"
        )
        timerJob?.cancel()
        audioController.end()
        writeCallRecord(_state.value, "通话连接失败", 0, true)
        _state.update {
            // An idle or already connected call keeps its state, so a late failure callback cannot
            // overwrite it.
            if (it.phase != CallPhase.Idle && it.phase != CallPhase.InCall) {
                it.copy(status = message, phase = CallPhase.Connecting)
            } else {
                it
            }
        }
    }

    /**
     * Used when starting an outgoing call fails: the message stays visible for 1400 ms, then the
     * state clears.
     */
    private fun failAndReset(message: String) {
        com.telbenex.im.core.log.AppFileLogger.w(
            TAG,
            "failAndReset message=$message"
        )
        soundPlayer.stopCallLoop()
        _state.update { it.copy(status = message) }
        reset(delayMs = 1400)
    }

    /**
     * Tears down every per-call job, the sound, the audio session and the RTC session, then
     * replaces the state with a fresh idle value. Because this runs in a coroutine, the old state
     * is still visible right after the call returns.
     */
    private fun reset(delayMs: Long = 0) {
        com.telbenex.im.core.log.AppFileLogger.i(
            TAG,
            "reset delayMs=$delayMs"
        )
        // A newer reset replaces a pending delayed one, so it cannot fire on a later call.
        resetJob?.cancel()
        // A non-zero delay keeps the current status on screen until the teardown runs.
        resetJob = scope.launch {
            if (delayMs > 0) delay(delayMs)
            stopIncomingCountdown()
            timerJob?.cancel()
            timerJob = null
            rtcJoinJob?.cancel()
            rtcJoinJob = null
            soundPlayer.stopCallLoop()
            audioController.end()
            // Leaving may throw if no channel was joined, so any error is swallowed.
            runCatching { rtc.leave() }
            _state.value = CallUiState()
        }
    }

    private suspend fun resetAfterDelay(delayMs: Long) {
        if (delayMs > 0) delay(delayMs)
        timerJob?.cancel()
        rtcJoinJob?.cancel()
        rtcJoinJob = null
        cameraToggleJob?.cancel()
        cameraToggleJob = null
        stopIncomingCountdown()
        soundPlayer.stopCallLoop()
        runCatching { rtc.leave() }
        runCatching { rtc.destroy() }
        audioController.end()
        _state.value = CallUiState()
    }

    /**
     * Counts connected seconds: the first increment comes one second after start, and the loop
     * ends on the first tick that finds the call is no longer InCall. For example, after three
     * full seconds in call, seconds is 3.
     */
    private fun startTimer() {
        timerJob?.cancel()
        timerJob =
            scope.launch {
                // The timer starts only if the join callback has already moved the call to InCall.
                if (_state.value.phase !=
                    CallPhase.InCall
                ) {
                    return@launch
                }
                delay(1000)
                do {
                    _state.update { it.copy(seconds = it.seconds + 1) }
                    if (_state.value.phase != CallPhase.InCall) break
                    delay(1000)
                } while (true)
            }
    }

    /**
     * Counts incomingLeft down once per second while ringing; at zero the call is rejected as
     * missed, so an unanswered 30-second ring sends CALL_REJECT and records a missed call.
     */
    private fun startIncomingCountdown() {
        com.telbenex.im.core.log.AppFileLogger.i(TAG, "startIncomingCountdown")
        incomingJob?.cancel()
        incomingJob =
            scope.launch {
                val current = _state.value
                if (current.phase == CallPhase.Ringing && current.incomingLeft > 0) {
                    delay(1000)
                    do {
                        _state.update {
                            it.copy(incomingLeft = (it.incomingLeft - 1).coerceAtLeast(0))
                        }
                        val state = _state.value
                        // Stops early once the call is accepted, rejected or reset, so the
                        // missed-call reject below runs only for a ring that timed out.
                        if (state.phase != CallPhase.Ringing || state.incomingLeft <= 0) break
                        delay(1000)
                    } while (true)
                }
                if (_state.value.phase == CallPhase.Ringing &&
                    _state.value.incomingLeft <= 0
                ) {
                    rejectWithResult(missed = true)
                }
            }
    }

    /**
     * Writes the recent-call entry and the chat call message for a finished call, at most once per
     * callId, and only for the account that owned the call.
     */
    private fun writeCallRecord(current: CallUiState, content: String, durationSeconds: Int, fromMe: Boolean) {
        // A call without a peer, or a state created under a different login, is never recorded.
        if (current.peerUid <= 0 || current.ownerUid != sessionManager.uid) return
        val ownerUid = sessionManager.uid
        val ownerToken = sessionManager.token
        // A blank callId skips deduplication, so such calls can be recorded more than once.
        if (current.callId.isNotBlank() && !markCallRecordPending(current.callId)) return
        scope.launch {
            runCatching {
                // The session is checked again inside the coroutine and between the two writes, so
                // a logout or account switch midway stops further writes under the new account.
                if (sessionManager.uid != ownerUid || sessionManager.token != ownerToken) return@launch
                AppContainer.recentCalls.record(
                    RecentCall(
                        id = current.callId.ifBlank { java.util.UUID.randomUUID().toString() },
                        peerUid = current.peerUid,
                        peerName = current.peerName,
                        video = current.mediaType == CallMediaType.Video,
                        timestamp =
                            if (current.startedAt > 0L) {
                                current.startedAt
                            } else {
                                System.currentTimeMillis()
                            },
                        duration = durationSeconds,
                        direction = if (current.incoming) "呼入" else "呼出",
                        outcome = when {
                            durationSeconds > 0 || current.phase == CallPhase.InCall -> "已接通"
                            content.contains("拒") -> "已拒接"
                            content.contains("失败") -> "连接失败"
                            content.contains("忙") -> "忙线"
                            current.incoming -> "未接"
                            content.contains("取消") -> "已取消"
                            else -> "未接通"
                        }
                    ),
                    ownerUid,
                    ownerToken
                )
                if (sessionManager.uid != ownerUid || sessionManager.token != ownerToken) {
                    return@launch
                }
                chatRepository.addPrivateCallRecord(
                    friendId = current.peerUid,
                    callId = current.callId,
                    isVideo = current.mediaType == CallMediaType.Video,
                    content = content,
                    durationSeconds = durationSeconds,
                    fromMe = fromMe
                )
            }.onFailure { error ->
                synchronized(recordedCallIds) { recordedCallIds.remove(current.callId) }
                com.telbenex.im.core.log.AppFileLogger.e(TAG, "writeCallRecord failed", error)
            }
        }
    }

    /**
     * Returns true and reserves the id if it has not been seen; once more than 40 ids are held,
     * the oldest ones are dropped, so a very old id could be recorded again.
     */
    private fun markCallRecordPending(callId: String): Boolean =
        synchronized(recordedCallIds) {
            if (recordedCallIds.contains(callId)) return false
            recordedCallIds.addLast(callId)
            while (recordedCallIds.size > 40) recordedCallIds.removeFirst()
            true
        }

    private fun callName(mediaType: CallMediaType): String {
        return if (mediaType == CallMediaType.Video) "视频通话" else "语音通话"
    }

    /**
     * Maps a remote end reason to record text by substring. For example, the remote-left reason
     * contains 离开, so the record is just the call type name; reasons that match no rule are
     * recorded verbatim.
     */
    private fun remoteEndRecordText(state: CallUiState, reason: String): String {
        val type = callName(state.mediaType)
        return when {
            reason.contains("拒绝") -> "已拒绝$type"
            reason.contains("取消") -> "已取消$type"
            reason.contains("忙线") -> "${type}未接通"
            reason.contains("离开") || reason.contains("结束") -> type
            reason.isNotBlank() -> reason
            else -> type
        }
    }

    private fun stopIncomingCountdown() {
        com.telbenex.im.core.log.AppFileLogger.i(TAG, "stopIncomingCountdown")
        incomingJob?.cancel()
        incomingJob = null
    }

    /**
     * Logging form that hides all but the last six characters, for example a 32-character token
     * prints as len=32 tail= followed by its last six characters; a blank value prints as <empty>.
     */
    private fun String.maskTail(): String {
        if (isBlank()) return "<empty>"
        return "len=${length} tail=${takeLast(6)}"
    }

    /**
     * Logs only the listed call fields, skips those that are absent, and masks appId and any key
     * containing token, so no full credential reaches the log.
     */
    private fun JsonObject.safeCallPayload(): String {
        val keys =
            listOf(
                "callId",
                "fromUid",
                "toUid",
                "callerUid",
                "calleeUid",
                "peerUid",
                "mediaType",
                "appId",
                "channelId",
                "token",
                "tokenSelf",
                "tokenPeer",
                "callerToken",
                "calleeToken",
                "gslbServer"
            )
        return keys.mapNotNull { key ->
            val value = stringOrNull(key) ?: return@mapNotNull null
            val printable =
                if (key.contains("token", ignoreCase = true) || key == "appId") {
                    value.maskTail()
                } else {
                    value
                }
            "$key=$printable"
        }.joinToString(prefix = "{", postfix = "}")
    }

    private companion object {
        const val TAG = "CallManager"
    }
}
