/*
 * Holds one call snapshot for the UI and notifications. The defaults describe no call: Idle phase,
 * blank IDs, audio media and an incomingLeft of 30.
 */
package com.telbenex.im.core.rtc

data class CallUiState(
    val phase: CallPhase = CallPhase.Idle,
    val ownerUid: Long = 0,
    val startedAt: Long = 0,
    val incoming: Boolean = false,
    val mediaType: CallMediaType = CallMediaType.Audio,
    val callId: String = "",
    val channelId: String = "",
    val appId: String = "",
    val token: String = "",
    val gslbServer: String? = null,
    val peerUid: Long = 0,
    val peerName: String = "",
    val status: String = "",
    val seconds: Int = 0,
    val incomingLeft: Int = 30,
    val micMuted: Boolean = false,
    val cameraMuted: Boolean = false,
    val speakerOn: Boolean = false,
    val minimized: Boolean = false
) {
    /**
     * Every phase except Idle counts as active, including Outgoing, Ringing, Connecting and
     * InCall.
     */
    val active: Boolean get() = phase != CallPhase.Idle
    val isVideo: Boolean get() = mediaType == CallMediaType.Video
}
