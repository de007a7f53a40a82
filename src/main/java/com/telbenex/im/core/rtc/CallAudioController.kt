/*
 * Holds the device audio state for the length of a call. begin takes a partial wake lock, requests
 * transient exclusive audio focus, switches to communication mode, starts the route and starts the
 * keep-alive service; end undoes each of these steps. begin may be called again while active:
 * focus is requested only on the first call, and the wake lock only if it is not held. The active
 * flag, focus request and wake lock are shared by both methods, so each session must close with
 * end before focus is requested again.
 */
package com.telbenex.im.core.rtc

import android.content.Context
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.PowerManager
import androidx.core.content.ContextCompat
import com.telbenex.im.core.log.AppFileLogger

class CallAudioController(context: Context) {
    private val appContext = context.applicationContext
    private val audioManager = ContextCompat.getSystemService(appContext, AudioManager::class.java)
    private val powerManager = ContextCompat.getSystemService(appContext, PowerManager::class.java)
    /**
     * Speaker routing and its change callbacks are handed to this route object.
     */
    private val route = CommunicationAudioRoute(appContext)
    private var wakeLock: PowerManager.WakeLock? = null

    private var active = false
    private var audioFocusRequest: AudioFocusRequest? = null

    /** 系统音频焦点丢失时回调。 */
    var onFocusLost: (() -> Unit)? = null

    /** 扬声器状态变化时回调。 */
    var onSpeakerChanged: ((Boolean) -> Unit)? = null
        set(value) {
            field = value
            // The callback is passed on at once, so the route reports speaker changes to whichever
            // callback is current.
            route.setOnSpeakerChanged(value)
        }

    fun begin(speakerEnabled: Boolean) {
        AppFileLogger.i(TAG, "begin speakerOn=$speakerEnabled")
        // 拿部分 WakeLock 保证息屏后音频不停
        acquireWakeLock()
        // Skipping the request while already active keeps repeated begin calls from stacking focus
        // requests.
        if (!active) {
            // 请求系统音频焦点；焦点丢失时通过 onFocusLost 通知上层
            @Suppress("DEPRECATION")
            requestAudioFocus()
        }
        active = true
        audioManager?.mode = AudioManager.MODE_IN_COMMUNICATION
        route.begin(speakerEnabled)
        // 启动通话保活服务
        CallKeepAliveService.start(appContext)
    }

    fun setSpeaker(enabled: Boolean) {
        AppFileLogger.i(TAG, "setSpeaker on=$enabled")
        route.setSpeaker(enabled)
    }

    /** 重新协商音频路由。 */
    fun refreshRoute() = route.refresh()

    @Suppress("DEPRECATION")
    fun end() {
        AppFileLogger.i(TAG, "end")
        route.end()
        active = false
        // Each reset is wrapped so that a failure here cannot stop the focus, the wake lock and
        // the keep-alive service from being released.
        runCatching { audioManager?.isSpeakerphoneOn = false }
        runCatching { audioManager?.mode = AudioManager.MODE_NORMAL }
        abandonAudioFocus()
        releaseWakeLock()
        CallKeepAliveService.stop(appContext)
    }

    private fun acquireWakeLock() {
        if (wakeLock?.isHeld == true) return
        wakeLock = powerManager
            ?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TelbeNex:CallAudio")
            ?.apply { setReferenceCounted(false); acquire(2 * 60 * 60 * 1000L) }
        AppFileLogger.i(TAG, "wakeLock held=${wakeLock?.isHeld == true}")
    }

    private fun releaseWakeLock() {
        runCatching {
            if (wakeLock?.isHeld == true) wakeLock?.release()
        }.onFailure { AppFileLogger.w(TAG, "releaseWakeLock failed", it) }
        wakeLock = null
    }

    @Suppress("DEPRECATION")
    private fun requestAudioFocus() {
        // Without an AudioManager no focus is requested, so onFocusLost can never fire.
        val am = audioManager ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioFocusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
                .setAudioAttributes(
                    android.media.AudioAttributes.Builder()
                        .setUsage(android.media.AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build()
                )
                .setOnAudioFocusChangeListener(focusListener)
                .build()
                .also { am.requestAudioFocus(it) }
        } else {
            am.requestAudioFocus(focusListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
        }
    }

    @Suppress("DEPRECATION")
    private fun abandonAudioFocus() {
        val am = audioManager ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On O and later, the stored request object must be passed back to abandon focus;
            // clearing it makes a repeated end do nothing.
            audioFocusRequest?.let { am.abandonAudioFocusRequest(it) }
            audioFocusRequest = null
        } else {
            // Older APIs identify the request by the same listener instance that was used to
            // request focus.
            am.abandonAudioFocus(focusListener)
        }
    }

    @Suppress("DEPRECATION")
    private val focusListener = AudioManager.OnAudioFocusChangeListener { change ->
        if (change == AudioManager.AUDIOFOCUS_LOSS ||
            change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
        ) {
            onFocusLost?.invoke()
        }
    }

    private companion object {
        const val TAG = "CallAudio"
    }
}
