package com.telbenex.im.core.rtc

import com.telbenex.im.core.log.AppFileLogger
import com.telbenex.im.core.network.RtcTokenRequest

private suspend fun CallManager.startOutgoingCall(
    callId: String,
    toUid: Long,
    mediaType: CallMediaType,
    toNick: String
) {
    try {
        // Looks like "call_<millis>_<selfUid>_<toUid>". It is used only when the server returns a
        // blank channelId.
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
            // The token request suspends. If the call was hung up or replaced meanwhile, the
            // result is dropped.
            if (currentState.callId != callId || currentState.phase != CallPhase.Outgoing) return
            val rtcChannelId = tokenData.channelId.ifBlank { fallbackRtcChannelId }
            // Only masked values reach the log.
            val maskedAppId = maskTail(tokenData.appId)
            val maskedCaller = maskTail(tokenData.callerToken)
            val maskedCallee = maskTail(tokenData.calleeToken)
            AppFileLogger.i(
                "CallManager",
                "rtcToken ok callId=$callId channel=$rtcChannelId " +
                    "appId=$maskedAppId caller=$maskedCaller callee=$maskedCallee"
            )
            _state.value = CallUiState(
                phase = CallPhase.Outgoing,
                currentUid = sessionManager.uid,
                startedAt = _state.value.startedAt,
                callId = callId,
                rtcChannelId = rtcChannelId,
                rtcAppId = tokenData.appId,
                rtcToken = tokenData.callerToken,
                peerUid = toUid,
                peerNick = toNick,
                message = "等待对方接听...",
                mediaType = mediaType,
                cameraEnabled = mediaType == CallMediaType.Video
            )

            soundPlayer.playCallLoop()
            val caller = sessionManager.profile.value
            // The invite carries the callee token, or the caller token when the callee token is
            // blank.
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
            // Thrown into the catch below, so both failure paths end in failAndReset.
            throw IllegalStateException(tokenBody?.displayMessage ?: "RTC Token 获取失败")
        }
    } catch (error: Throwable) {
        // A failure for a call that is no longer current must not reset the newer call.
        if (_state.value.callId == callId) {
            AppFileLogger.e("CallManager", "startOutgoing failed", error)
            failAndReset(error.message ?: "发起通话失败")
        }
    }
}
