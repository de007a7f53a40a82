/*
 * Wraps a DingRtcEngine for one audio or video call. Every public suspend method runs on the main
 * thread, and every engine callback is posted to the main looper before it touches state. The
 * expected order is create, which registers the listener and the caller's callbacks, then optional
 * view binding, then join, leave and destroy. Views bound before the engine exists, or before the
 * join succeeds, are stored and attached later. The media type given to join is kept in
 * pendingMediaType, and it decides whether callbacks publish local video, subscribe remote video
 * or act on camera mute. Native calls go through safeRtcCall, which logs each result and turns a
 * thrown exception into -1.
 */
package com.telbenex.im.core.rtc

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import com.ding.rtc.DingRtcAuthInfo
import com.ding.rtc.DingRtcEngine
import com.ding.rtc.DingRtcEngineEventListener
import com.telbenex.im.core.log.AppFileLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * RTC 最小可用封装。
 *
 * - create：创建 DingRtcEngine 并注册 listener
 * - join：订阅音频；视频模式订阅并可推流
 * - bindLocalView / bindRemoteView：渲染视图
 * - muteMic / muteCamera / switchCamera / setSpeakerphone / leave / destroy
 * - 各 native 调用均包 try/catch + 结果日志
 */
class DingRtcClient(private val context: Context) {
    /**
     * Null until create succeeds and again after destroy; every helper returns early when it is
     * null.
     */
    private var engine: DingRtcEngine? = null
    /**
     * Set by join and read later by the posted callbacks; destroy resets it to Audio, so camera
     * mute and video subscription do nothing outside a video call.
     */
    private var pendingMediaType: CallMediaType = CallMediaType.Audio
    private var localRenderView: View? = null
    /**
     * Keyed by remote uid, one view per uid; it survives until destroy so views can be re-bound
     * after create or after the join.
     */
    private val remoteRenderViews = mutableMapOf<String, View>()
    private var onJoinOk: (() -> Unit)? = null
    private var onJoinFail: ((Int, String) -> Unit)? = null
    private var onRemoteLeft: (() -> Unit)? = null
    /**
     * Engine callbacks can arrive on SDK threads; posting through this handler moves them onto the
     * main thread, where the suspend methods also run.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /** 初始化 RTC 引擎并注册回调。 */
    suspend fun create(
        onJoinOk: () -> Unit,
        onJoinFail: (Int, String) -> Unit,
        onRemoteLeft: () -> Unit
    ) = withContext(Dispatchers.Main) {
        // The callbacks are replaced even when creation is skipped below; the listener reads these
        // fields when each event fires, so the newest callbacks take effect.
        this@DingRtcClient.onJoinOk = onJoinOk
        this@DingRtcClient.onJoinFail = onJoinFail
        this@DingRtcClient.onRemoteLeft = onRemoteLeft

        if (engine != null) {
            AppFileLogger.i(TAG, "create skipped, engine already exists")
            return@withContext
        }

        AppFileLogger.i(TAG, "create begin")
        // A bootstrap failure is logged and rethrown to the caller, which leaves engine null.
        runCatching { DingRtcNativeBootstrap.ensureInitialized(context) }.exceptionOrNull()?.let {
            AppFileLogger.e(TAG, "native bootstrap failed", it)
            throw it
        }
        engine = DingRtcEngine.create(context.applicationContext, "").apply {
            AppFileLogger.i(TAG, "engine created")
            setRtcEngineEventListener(object : DingRtcEngineEventListener() {
                override fun onJoinChannelResult(result: Int, channel: String?, userId: String?, elapsed: Int) {
                    AppFileLogger.i(TAG, "onJoinChannelResult result=$result channel=${channel.orEmpty()} userId=${userId.orEmpty()} elapsed=$elapsed")
                    // Result 0 is treated as success; local streams are published before onJoinOk
                    // runs, so the caller is told only after publishing has been attempted.
                    mainHandler.post {
                        if (result == 0) {
                            publishLocalStreams()
                            this@DingRtcClient.onJoinOk?.invoke()
                        } else {
                            this@DingRtcClient.onJoinFail?.invoke(result, DingRtcEngine.getErrorDescription(result))
                        }
                    }
                }

                override fun onRemoteUserOnLineNotify(uid: String?, elapsed: Int) {
                    AppFileLogger.i(TAG, "onRemoteUserOnLine uid=${uid.orEmpty()} elapsed=$elapsed")
                    mainHandler.post {
                        if (uid.isNullOrBlank()) return@post
                        // Audio calls skip this, because remote audio was already subscribed for
                        // all users in join.
                        if (pendingMediaType == CallMediaType.Video) {
                            subscribeRemoteVideo(uid)
                        }
                    }
                }

                override fun onRemoteTrackAvailableNotify(
                    uid: String?,
                    audioTrack: DingRtcEngine.DingRtcAudioTrack?,
                    videoTrack: DingRtcEngine.DingRtcVideoTrack?
                ) {
                    AppFileLogger.i(TAG, "onRemoteTrackAvailable uid=${uid.orEmpty()} audio=$audioTrack video=$videoTrack")
                    mainHandler.post {
                        if (uid.isNullOrBlank()) return@post
                        // Only a camera video track triggers binding and subscription; a
                        // notification that carries only an audio track does nothing here.
                        if (videoTrack == DingRtcEngine.DingRtcVideoTrack.DingRtcVideoTrackCamera) {
                            bindRemoteViewIfPossible(uid)
                            subscribeRemoteVideo(uid)
                        }
                    }
                }

                override fun onFirstLocalVideoFrameDrawn(width: Int, height: Int, elapsed: Int) {
                    AppFileLogger.i(TAG, "onFirstLocalVideoFrameDrawn ${width}x$height elapsed=$elapsed")
                }

                override fun onFirstRemoteVideoFrameDrawn(
                    uid: String?, track: DingRtcEngine.DingRtcVideoTrack?, width: Int, height: Int, elapsed: Int
                ) {
                    AppFileLogger.i(TAG, "onFirstRemoteVideoFrameDrawn uid=${uid.orEmpty()} track=$track ${width}x$height elapsed=$elapsed")
                }

                override fun onRemoteUserOffLineNotify(uid: String?, reason: DingRtcEngine.DingRtcUserOfflineReason?) {
                    AppFileLogger.i(TAG, "onRemoteUserOffLine uid=${uid.orEmpty()} reason=$reason")
                    // Offline and bye events both end in the same onRemoteLeft callback, so the
                    // caller cannot tell them apart.
                    mainHandler.post { this@DingRtcClient.onRemoteLeft?.invoke() }
                }

                override fun onBye(code: Int) {
                    AppFileLogger.i(TAG, "onBye code=$code")
                    mainHandler.post { this@DingRtcClient.onRemoteLeft?.invoke() }
                }
            })
            // Attaches any views registered before the engine existed.
            bindAllRenderViews()
        }
    }

    /**
     * 加入指定频道并按媒体类型配置订阅/推流。
     * 视频模式开启 enableLocalVideo + 订阅远端视频，本地流在 join 结果回调后发布。
     */
    suspend fun join(
        appId: String,
        channelId: String,
        userId: String,
        token: String,
        nick: String,
        gslbServer: String?,
        mediaType: CallMediaType,
        speakerOn: Boolean
    ) = withContext(Dispatchers.Main) {
        // Throws IllegalStateException when create has not run or destroy has already run.
        val e = checkNotNull(engine) { "RTC 引擎未初始化" }
        // maskTail logs only the length and the last six characters of appId and token.
        AppFileLogger.i(TAG, "join begin media=$mediaType appId=${maskTail(appId)} channel=$channelId userId=$userId token=${maskTail(token)} gslb=${gslbServer.orEmpty()}")
        val authInfo = DingRtcAuthInfo().apply {
            this.appId = appId
            this.channelId = channelId
            this.userId = userId
            this.token = token
            this.gslbServer = gslbServer
        }
        // Stored before joinChannel so that callbacks triggered by this join see the new media
        // type.
        pendingMediaType = mediaType

        // Subscriptions and speaker routing are set before joinChannel.
        safeRtcCall("subscribeAllRemoteAudioStreams") { e.subscribeAllRemoteAudioStreams(true) }
        if (mediaType == CallMediaType.Video) {
            safeRtcCall("enableLocalVideo(beforeJoin)") { e.enableLocalVideo(true) }
            safeRtcCall("subscribeAllRemoteVideoStreams") { e.subscribeAllRemoteVideoStreams(true) }
        }
        safeRtcCall("enableSpeakerphone") { e.enableSpeakerphone(speakerOn) }

        // A nonzero return fails at once and is reported synchronously through onJoinFail; a zero
        // return means waiting for onJoinChannelResult.
        val joinRet = e.joinChannel(authInfo, nick)
        AppFileLogger.i(TAG, "joinChannel returned=$joinRet")
        if (joinRet != 0) {
            onJoinFail?.invoke(joinRet, DingRtcEngine.getErrorDescription(joinRet))
            return@withContext
        }
    }

    /** 主线程：join 结果回调后发布本地音/视频流并启动预览。 */
    private fun publishLocalStreams() {
        // The posted callback can run after destroy, when engine is null again.
        val e = engine ?: return
        AppFileLogger.i(TAG, "publishLocalStreams media=$pendingMediaType")
        safeRtcCall("publishLocalAudioStream") { e.publishLocalAudioStream(true) }
        if (pendingMediaType == CallMediaType.Video) {
            bindLocalViewIfPossible()
            safeRtcCall("enableLocalVideo(afterJoin)") { e.enableLocalVideo(true) }
            safeRtcCall("startPreview") { e.startPreview() }
            safeRtcCall("publishLocalVideoStream") { e.publishLocalVideoStream(true) }
            // Reapplies a mute chosen earlier: muteCamera(true) before the join only saves the
            // flag, because the type is still Audio; here, after video is published, it stops
            // preview, disables capture and unpublishes.
            applyLocalCameraMute(localCameraMuted)
            // 为已登记的远端视图补绑定并订阅
            remoteRenderViews.keys.forEach { uid ->
                bindRemoteViewIfPossible(uid)
                // Views bound before the join get attached and subscribed now that the channel is
                // live.
                subscribeRemoteVideo(uid)
            }
        }
    }

    /**
     * Subscribes only the camera track of the given uid.
     */
    private fun subscribeRemoteVideo(uid: String) {
        val e = engine ?: return
        safeRtcCall("subscribeRemoteVideoStream:$uid") {
            e.subscribeRemoteVideoStream(
                uid,
                DingRtcEngine.DingRtcVideoTrack.DingRtcVideoTrackCamera,
                true
            )
        }
    }

    /** 静音/取消静音本地麦克风，返回 native 码；engine 未初始化返回 null。 */
    suspend fun muteMic(mute: Boolean): Int? = withContext(Dispatchers.Main) {
        AppFileLogger.i(TAG, "muteMic mute=$mute")
        // Null when there is no engine, -1 when the native call throws, otherwise the native code.
        engine?.let { safeRtcCall("muteLocalAudio") { it.muteLocalAudio(mute) } }
    }

    /**
     * Remembered so that publishLocalStreams can reapply it after a later join.
     */
    private var localCameraMuted = false

    suspend fun muteCamera(mute: Boolean): Boolean = withContext(Dispatchers.Main) {
        AppFileLogger.i(TAG, "muteCamera mute=$mute")
        // The flag is stored even when nothing can be applied yet, so it takes effect after a
        // video join.
        localCameraMuted = mute
        applyLocalCameraMute(mute)
    }

    /**
     * - mute 时执行 muteLocalCamera(true) 后，停止预览、关闭采集并停止推流。
     * - unmute 时重新 enableLocalVideo + startPreview + publishLocalVideoStream，
     *   再调用 muteLocalCamera(false)。
     */
    private fun applyLocalCameraMute(mute: Boolean): Boolean {
        // Returns true without doing anything when there is no engine or the call is not video.
        val e = engine ?: return true
        if (pendingMediaType != CallMediaType.Video) return true

        // The view is bound first, so a restarted preview has a target.
        bindLocalViewIfPossible()
        if (!mute) {
            safeRtcCall("enableLocalVideo(unmute)") { e.enableLocalVideo(true) }
            safeRtcCall("startPreview(unmute)") { e.startPreview() }
            val publishResult = safeRtcCall("publishLocalVideoStream:true") { e.publishLocalVideoStream(true) }
            val detailResult = safeRtcCall("muteLocalCamera:false") {
                e.muteLocalCamera(false, DingRtcEngine.DingRtcVideoTrack.DingRtcVideoTrackCamera)
            }
            AppFileLogger.i(TAG, "camera unmuted cameraOn=${e.isCameraOn} published=${e.isLocalVideoStreamPublished}")
            // True only when publishing and camera unmute both return 0; the enableLocalVideo and
            // startPreview results are only logged.
            return publishResult == 0 && detailResult == 0
        }

        val detailResult = safeRtcCall("muteLocalCamera:true") {
            e.muteLocalCamera(true, DingRtcEngine.DingRtcVideoTrack.DingRtcVideoTrackCamera)
        }
        val previewResult = safeRtcCall("stopPreview(mute)") { e.stopPreview() }
        val enableResult = safeRtcCall("enableLocalVideo(mute)") { e.enableLocalVideo(false) }
        val publishResult = safeRtcCall("publishLocalVideoStream:false") { e.publishLocalVideoStream(false) }
        AppFileLogger.i(TAG, "camera muted cameraOn=${e.isCameraOn} published=${e.isLocalVideoStreamPublished}")
        // All four steps must return 0; a call that throws yields -1, which makes the result
        // false.
        return detailResult == 0 && previewResult == 0 && enableResult == 0 && publishResult == 0
    }

    suspend fun switchCamera(): Int? = withContext(Dispatchers.Main) {
        AppFileLogger.i(TAG, "switchCamera")
        engine?.let { safeRtcCall("switchCamera") { it.switchCamera() } }
    }

    /** 扬声器/听筒切换。 */
    suspend fun setSpeakerphone(on: Boolean): Int? = withContext(Dispatchers.Main) {
        AppFileLogger.i(TAG, "setSpeakerphone on=$on")
        engine?.let { safeRtcCall("enableSpeakerphone") { it.enableSpeakerphone(on) } }
    }

    suspend fun leave(): Int? = withContext(Dispatchers.Main) {
        AppFileLogger.i(TAG, "leave")
        // Leaving does not reset state: views, callbacks and the media type stay until destroy.
        engine?.let { safeRtcCall("leaveChannel") { it.leaveChannel() } }
    }

    /** 销毁引擎并重置全部状态。 */
    suspend fun destroy() = withContext(Dispatchers.Main) {
        AppFileLogger.i(TAG, "destroy")
        // A destroy exception is logged and swallowed, so the reset below always runs.
        engine?.let { safeRtcAction("destroy") { it.destroy() } }
        engine = null
        onJoinOk = null
        onJoinFail = null
        onRemoteLeft = null
        // Reset so that a following create and join start as audio with the camera unmuted.
        pendingMediaType = CallMediaType.Audio
        localCameraMuted = false
        localRenderView = null
        remoteRenderViews.clear()
    }

    fun createRenderView(renderContext: Context): View {
        AppFileLogger.i(TAG, "createRenderView context=${renderContext::class.java.name}")
        // An exception from the bootstrap propagates without a log; only a failure to create the
        // view is logged before it is rethrown.
        DingRtcNativeBootstrap.ensureInitialized(renderContext)
        return runCatching { DingRtcEngine.createRenderTextureView(renderContext) }
            .onFailure { AppFileLogger.e(TAG, "createRenderTextureView failed", it) }
            .getOrThrow()
    }

    /**
     * 绑定本地渲染视图。
     * setLocalViewConfig + updateViewConfig(uid="") 刷新绑定。
     */
    fun bindLocalView(view: View) {
        AppFileLogger.i(TAG, "bindLocalView view=${view::class.java.name}")
        // Stored first so it can be bound later if the engine does not exist yet.
        localRenderView = view
        bindLocalViewIfPossible()
    }

    private fun bindLocalViewIfPossible() {
        val view = localRenderView ?: return
        val e = engine ?: return

        val param = DingRtcEngine.DingRtcVideoCanvas().apply {
            this.view = view
            renderMode = DingRtcEngine.DingRtcRenderMode.DingRtcRenderModeCrop
        }
        safeRtcCall("setLocalViewConfig") {
            e.setLocalViewConfig(param, DingRtcEngine.DingRtcVideoTrack.DingRtcVideoTrackCamera)
        }
        safeRtcCall("updateLocalViewConfig") {
            e.updateViewConfig(param, "", DingRtcEngine.DingRtcVideoTrack.DingRtcVideoTrackCamera)
        }
    }

    /** 绑定远端渲染视图并订阅其视频流；空 uid 或 "0" 忽略。 */
    fun bindRemoteView(uid: String, view: View) {
        AppFileLogger.i(TAG, "bindRemoteView uid=$uid view=${view::class.java.name}")
        // Blank uids and "0" are neither stored nor subscribed.
        if (uid.isBlank() || uid == "0") return
        // Replaces any earlier view stored for the same uid.
        remoteRenderViews[uid] = view
        bindRemoteViewIfPossible(uid)
        // Returns early without an engine; publishLocalStreams repeats the subscription after a
        // video join.
        subscribeRemoteVideo(uid)
    }

    private fun bindRemoteViewIfPossible(uid: String) {
        val view = remoteRenderViews[uid] ?: return
        val e = engine ?: return
        val param = DingRtcEngine.DingRtcVideoCanvas().apply {
            this.view = view
            renderMode = DingRtcEngine.DingRtcRenderMode.DingRtcRenderModeCrop
        }
        safeRtcCall("setRemoteViewConfig:$uid") {
            e.setRemoteViewConfig(param, uid, DingRtcEngine.DingRtcVideoTrack.DingRtcVideoTrackCamera)
        }
        safeRtcCall("updateRemoteViewConfig:$uid") {
            e.updateViewConfig(param, uid, DingRtcEngine.DingRtcVideoTrack.DingRtcVideoTrackCamera)
        }
    }

    /**
     * Called from create to attach views stored while the engine was missing.
     */
    private fun bindAllRenderViews() {
        bindLocalViewIfPossible()
        remoteRenderViews.keys.forEach { uid ->
            bindRemoteViewIfPossible(uid)
        }
    }

    // ── 安全包装：捕获 native 调用异常并记录结果 ──

    private fun safeRtcCall(name: String, block: () -> Int): Int {
        // runCatching catches every Throwable the native call throws, so a caller never sees an
        // exception from it.
        val result = runCatching { block() }
        result.onSuccess { AppFileLogger.i(TAG, "$name result=$it") }
        result.onFailure { AppFileLogger.e(TAG, "$name crashed", it) }
        // -1 stands for a call that threw; callers compare results with 0, so this counts as a
        // failure.
        return result.getOrElse { -1 }
    }

    private fun safeRtcAction(name: String, block: () -> Unit) {
        // Same logging as safeRtcCall, for native calls that return no code.
        runCatching { block() }
            .onSuccess { AppFileLogger.i(TAG, "$name ok") }
            .onFailure { AppFileLogger.e(TAG, "$name crashed", it) }
    }

    private fun maskTail(value: String): String {
        if (value.isBlank()) return "<empty>"
        // Example: "abcdefghij" gives "len=10 tail=efghij".
        return "len=${value.length} tail=${value.takeLast(6)}"
    }

    private companion object {
        /**
         * Log tag shared by every entry this class writes.
         */
        const val TAG = "RTC"
    }
}
