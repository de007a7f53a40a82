// Stand-in for the DingRTC SDK (com.ding.rtc), which no registry serves. A media engine is not rebuilt:
// it holds only the members the app calls. Engines of one process that join the same channel see each
// other through the listener as the SDK reports peers; views are plain views and no media flows.
package com.ding.rtc

import android.content.Context
import android.view.View

/**
 * Joining, leaving and publishing are settled in memory: engines in one process that share a
 * channel id are kept in a companion-object map, and every listener callback fires synchronously
 * on the calling thread with zero elapsed time instead of coming from a server connection. The
 * create function ignores its context and extras arguments. A token only has to be non-blank, and
 * no check is made against the app id, the server field or the token itself.
 */
class DingRtcAuthInfo {
    var appId: String? = null
    var channelId: String? = null
    var userId: String? = null
    var token: String? = null
    var gslbServer: String? = null
}

abstract class DingRtcEngineEventListener {
    open fun onJoinChannelResult(result: Int, channel: String?, userId: String?, elapsed: Int) {}
    open fun onRemoteUserOnLineNotify(uid: String?, elapsed: Int) {}
    open fun onRemoteTrackAvailableNotify(
        uid: String?,
        audioTrack: DingRtcEngine.DingRtcAudioTrack?,
        videoTrack: DingRtcEngine.DingRtcVideoTrack?,
    ) {}
    open fun onFirstLocalVideoFrameDrawn(width: Int, height: Int, elapsed: Int) {}
    open fun onFirstRemoteVideoFrameDrawn(
        uid: String?, track: DingRtcEngine.DingRtcVideoTrack?, width: Int, height: Int, elapsed: Int,
    ) {}
    open fun onRemoteUserOffLineNotify(uid: String?, reason: DingRtcEngine.DingRtcUserOfflineReason?) {}
    open fun onBye(code: Int) {}
}

class DingRtcEngine private constructor() {
    enum class DingRtcVideoTrack { DingRtcVideoTrackNo, DingRtcVideoTrackCamera }
    enum class DingRtcAudioTrack { DingRtcAudioTrackNo, DingRtcAudioTrackMic }
    enum class DingRtcUserOfflineReason { DingRtcUserOfflineQuit, DingRtcUserOfflineDropped }
    enum class DingRtcRenderMode { DingRtcRenderModeAuto, DingRtcRenderModeCrop }

    class DingRtcVideoCanvas {
        var view: View? = null
        var renderMode: DingRtcRenderMode = DingRtcRenderMode.DingRtcRenderModeAuto
    }

    private var listener: DingRtcEngineEventListener? = null
    private var channel: String? = null
    private var userId: String? = null
    private var localVideo = false
    private var destroyed = false

    var isCameraOn = false
        private set
    var isLocalVideoStreamPublished = false
        private set

    fun setRtcEngineEventListener(listener: DingRtcEngineEventListener): Int {
        this.listener = listener
        return 0
    }

    fun subscribeAllRemoteAudioStreams(sub: Boolean): Int = state()
    fun subscribeAllRemoteVideoStreams(sub: Boolean): Int = state()
    fun subscribeRemoteVideoStream(uid: String, track: DingRtcVideoTrack, sub: Boolean): Int = state()
    fun enableSpeakerphone(enable: Boolean): Int = state()
    fun publishLocalAudioStream(enable: Boolean): Int = state()
    fun muteLocalAudio(mute: Boolean): Int = state()
    fun switchCamera(): Int = if (isCameraOn) state() else ERR_STATE

    fun enableLocalVideo(enable: Boolean): Int {
        localVideo = enable
        if (!enable) isCameraOn = false
        return state()
    }

    fun startPreview(): Int {
        if (!localVideo) return ERR_STATE
        isCameraOn = true
        // The first-local-frame callback fires at once with a fixed 640 by 480 size, whatever the
        // camera.
        listener?.onFirstLocalVideoFrameDrawn(640, 480, 0)
        return state()
    }

    fun stopPreview(): Int {
        isCameraOn = false
        return state()
    }

    fun muteLocalCamera(mute: Boolean, track: DingRtcVideoTrack): Int = state()

    fun publishLocalVideoStream(enable: Boolean): Int {
        isLocalVideoStreamPublished = enable && localVideo
        if (isLocalVideoStreamPublished) peers().forEach {
            it.listener?.onRemoteTrackAvailableNotify(userId, DingRtcAudioTrack.DingRtcAudioTrackMic, DingRtcVideoTrack.DingRtcVideoTrackCamera)
        }
        return state()
    }

    fun setLocalViewConfig(canvas: DingRtcVideoCanvas, track: DingRtcVideoTrack): Int = state()
    fun setRemoteViewConfig(canvas: DingRtcVideoCanvas, uid: String, track: DingRtcVideoTrack): Int = state()
    fun updateViewConfig(canvas: DingRtcVideoCanvas, uid: String, track: DingRtcVideoTrack): Int = state()

    /** Joins at once: the result and every peer already there are reported through the listener. */
    fun joinChannel(auth: DingRtcAuthInfo, nick: String): Int {
        if (destroyed) return ERR_STATE
        val channelId = auth.channelId
        val uid = auth.userId
        if (channelId.isNullOrBlank() || uid.isNullOrBlank() || auth.token.isNullOrBlank()) return ERR_AUTH
        if (channel != null) return ERR_STATE
        channel = channelId
        userId = uid
        val present = synchronized(channels) {
            val members = channels.getOrPut(channelId) { mutableListOf() }
            members.toList().also { members += this }
        }
        listener?.onJoinChannelResult(0, channelId, uid, 0)
        present.forEach { peer ->
            listener?.onRemoteUserOnLineNotify(peer.userId, 0)
            if (peer.isLocalVideoStreamPublished) {
                listener?.onRemoteTrackAvailableNotify(peer.userId, DingRtcAudioTrack.DingRtcAudioTrackMic, DingRtcVideoTrack.DingRtcVideoTrackCamera)
            }
            peer.listener?.onRemoteUserOnLineNotify(uid, 0)
        }
        return 0
    }

    fun leaveChannel(): Int {
        val channelId = channel ?: return 0
        val others = synchronized(channels) {
            channels[channelId]?.let { members ->
                members -= this
                if (members.isEmpty()) channels.remove(channelId)
                members.toList()
            }.orEmpty()
        }
        others.forEach { it.listener?.onRemoteUserOffLineNotify(userId, DingRtcUserOfflineReason.DingRtcUserOfflineQuit) }
        channel = null
        isLocalVideoStreamPublished = false
        isCameraOn = false
        return 0
    }

    fun destroy() {
        leaveChannel()
        listener = null
        destroyed = true
    }

    private fun peers(): List<DingRtcEngine> =
        channel?.let { id -> synchronized(channels) { channels[id].orEmpty().filter { it !== this } } }.orEmpty()

    private fun state(): Int = if (destroyed) ERR_STATE else 0

    companion object {
        private const val ERR_STATE = -1
        private const val ERR_AUTH = -2
        private val channels = mutableMapOf<String, MutableList<DingRtcEngine>>()

        @JvmStatic
        fun create(context: Context, extras: String): DingRtcEngine = DingRtcEngine()

        @JvmStatic
        fun getErrorDescription(code: Int): String = when (code) {
            0 -> "成功"
            ERR_AUTH -> "鉴权信息无效"
            ERR_STATE -> "引擎状态错误"
            else -> "错误码 $code"
        }

        @JvmStatic
        fun createRenderTextureView(context: Context): View = View(context)
    }
}
