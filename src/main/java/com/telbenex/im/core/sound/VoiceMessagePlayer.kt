/*
 * Plays one voice message at a time from a Uri, either through the earpiece or as media through
 * the speaker or connected headphones. play requests transient audio focus, registers a
 * becoming-noisy receiver and a device callback, optionally switches to communication mode with an
 * earpiece route and a proximity wake lock, then prepares MediaPlayer asynchronously. stop undoes
 * every one of those steps and is the single teardown path, used by completion, errors, focus
 * loss, headphone removal and switching output. Progress is reported through the constructor
 * callbacks: preparing, started, changed, failed and unavailable. Listeners and the device
 * callback are delivered on a main-looper handler.
 */
package com.telbenex.im.core.sound

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioAttributes
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager

import androidx.core.content.ContextCompat

/**
 * changed receives the playing id once playback starts and null on every stop. preparing receives
 * the id while loading and null afterwards. By default, unavailable falls back to failed.
 */
internal class VoiceMessagePlayer(
    context: Context,
    private val changed: (String?) -> Unit,
    private val failed: () -> Unit,
    private val preparing: (String?) -> Unit = {},
    private val started: (String) -> Unit = {},
    private val unavailable: (String) -> Unit = { failed() },
) {
    private val app = context.applicationContext
    private val audio = requireNotNull(app.getSystemService(AudioManager::class.java))
    @Suppress("DEPRECATION")
    private val power = requireNotNull(app.getSystemService(PowerManager::class.java))
    private val handler = Handler(Looper.getMainLooper())

    // Each of the previous* values is captured in play only when the earpiece route is used, then
    // restored and cleared in stop.
    private var currentId: String? = null
    private var currentUri: Uri? = null
    private var player: MediaPlayer? = null
    private var focus: AudioFocusRequest? = null
    private var proximity: PowerManager.WakeLock? = null
    private var previousSpeaker: Boolean? = null
    private var previousMode: Int? = null
    private var previousCommunication: AudioDeviceInfo? = null
    private var communicationChanged = false
    // Records whether the noisy receiver and the device callback were registered, so stop
    // unregisters them only once.
    private var registered = false

    fun isCurrent(id: String): Boolean = currentId == id

    /**
     * 切换输出设备时保持接近旧位置，避免语音从头重播。
     */
    fun switchOutput(earpiece: Boolean) {
        val id = currentId ?: return
        val uri = currentUri ?: return
        // Falls back to 0 when there is no player or reading the position throws.
        val position = runCatching { player?.currentPosition ?: 0 }.getOrDefault(0)
        stop()
        play(id, uri, earpiece, position)
    }

    fun play(id: String, uri: Uri, earpiece: Boolean, startPositionMs: Int = 0) {
        // Calling play with the id that is already loaded acts as a toggle and only stops
        // playback.
        if (currentId == id) {
            stop()
            return
        }
        stop()
        // Any connected headphone overrides an earpiece request, so audio goes to the headphones
        // with media usage.
        val headphoneConnected = audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any { it.type in headphoneTypes }
        val ear = earpiece && !headphoneConnected
        val attrs = AudioAttributes.Builder()
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .setUsage(if (ear) AudioAttributes.USAGE_VOICE_COMMUNICATION else AudioAttributes.USAGE_MEDIA)
            .build()
        // On API 26+ the request object is kept in focus so stop can abandon exactly that request.
        val granted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(attrs)
                .setOnAudioFocusChangeListener(focusListener, handler)
                .build()
            focus = request
            audio.requestAudioFocus(request)
        } else {
            @Suppress("DEPRECATION")
            audio.requestAudioFocus(
                focusListener,
                if (ear) AudioManager.STREAM_VOICE_CALL else AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT,
            )
        }
        // Nothing has been registered yet at this point, so stop here mainly abandons any partial
        // focus state and notifies listeners.
        if (granted != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            stop()
            failed()
            return
        }
        try {
            // Set before any registration, so a throw later in the block still reaches stop with
            // consistent state.
            currentId = id
            currentUri = uri
            preparing(id)
            // ACTION_AUDIO_BECOMING_NOISY fires when output is about to fall back to the speaker,
            // and the receiver stops playback.
            ContextCompat.registerReceiver(app, noisy, IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY), ContextCompat.RECEIVER_NOT_EXPORTED)
            audio.registerAudioDeviceCallback(devices, handler)
            registered = true
            val output = MediaPlayer().also { player = it }
            output.setAudioAttributes(attrs)
            if (ear) {
                val available = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    audio.availableCommunicationDevices
                } else {
                    audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS).toList()
                }
                // The messages passed to error() are matched literally in the catch block below to
                // choose the unavailable text.
                val route = available.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE } ?: error("设备没有听筒")
                previousMode = audio.mode
                // Communication mode is needed for the voice-call usage to be routed to the
                // earpiece. The old mode is saved first for stop to restore.
                audio.mode = AudioManager.MODE_IN_COMMUNICATION
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // Android 12 起使用通信设备 API 切换到听筒。
                    previousCommunication = audio.communicationDevice
                    if (!audio.setCommunicationDevice(route)) error("听筒切换失败")
                    communicationChanged = true
                } else {
                    @Suppress("DEPRECATION")
                    previousSpeaker = audio.isSpeakerphoneOn
                    @Suppress("DEPRECATION")
                    audio.isSpeakerphoneOn = false
                    // Before API 31, routing uses a speakerphone-off setting together with a
                    // preferred device on the player.
                    output.setPreferredDevice(route)
                }
                // The proximity lock turns the screen off while the phone is held to the ear. It
                // is non-reference-counted with a 10-minute timeout (600000 ms), so one release in
                // stop is enough and it cannot stay held indefinitely.
                if (power.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
                    proximity = @Suppress("DEPRECATION") power
                        .newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "TelbeNex:VoiceProximity")
                        .apply {
                            setReferenceCounted(false)
                            acquire(10 * 60 * 1000L)
                        }
                }
            }
            output.setOnPreparedListener {
                // Ignores callbacks from a player that stop has already released or replaced.
                if (player !== it) return@setOnPreparedListener
                runCatching {
                    // Only a positive offset seeks, which is how switchOutput resumes near the old
                    // position.
                    if (startPositionMs > 0) it.seekTo(startPositionMs)
                    it.start()
                    preparing(null)
                    changed(id)
                    // The label reports the effective route: a headphone check comes first because
                    // it overrides the earpiece choice.
                    started(when {
                        headphoneConnected -> "耳机播放"
                        ear -> "听筒播放"
                        else -> "扬声器播放"
                    })
                }.onFailure {
                    stop()
                    failed()
                }
            }
            output.setOnCompletionListener { if (player === it) stop() }
            output.setOnErrorListener { error, _, _ ->
                if (player === error) {
                    stop()
                    failed()
                }
                true
            }
            output.setDataSource(app, uri)
            // Asynchronous prepare: playback actually begins in the prepared listener above, and
            // prepare errors arrive through the error listener.
            output.prepareAsync()
        } catch (e: Throwable) {
            stop()
            // The two earpiece routing failures go to unavailable with a prompt to use the
            // speaker. Every other exception goes to failed.
            when (e.message) {
                "设备没有听筒" -> unavailable("当前设备没有可用听筒，请切换扬声器播放")
                "听筒切换失败" -> unavailable("无法切换到听筒，请重试或选择扬声器播放")
                else -> failed()
            }
        }
    }

    // Safe to call repeatedly or when nothing is playing, since each step checks its own saved
    // state. It always ends by reporting preparing(null) and changed(null).
    fun stop() {
        player?.release()
        player = null
        currentId = null
        currentUri = null
        if (registered) {
            runCatching { app.unregisterReceiver(noisy) }
            audio.unregisterAudioDeviceCallback(devices)
            registered = false
        }
        if (proximity?.isHeld == true) proximity?.release()
        proximity = null
        // Restores the previous communication device only if a device with the same id is still
        // available, otherwise clears the override. If setting it fails, it clears as well.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && communicationChanged) {
            runCatching {
                val old = previousCommunication
                var restored = false
                if (old != null) {
                    val current = audio.availableCommunicationDevices
                    val match = current.firstOrNull { it.id == old.id }
                    if (match != null) {
                        // 之前的通信设备仍可用时恢复它，失败则清除。
                        if (!audio.setCommunicationDevice(old)) audio.clearCommunicationDevice()
                        restored = true
                    }
                }
                if (!restored) audio.clearCommunicationDevice()
            }
        }
        communicationChanged = false
        previousCommunication = null
        // Mode and speakerphone are restored only if play saved them, meaning only after an
        // earpiece start.
        previousMode?.let { audio.mode = it }
        previousMode = null
        @Suppress("DEPRECATION")
        previousSpeaker?.let { audio.isSpeakerphoneOn = it }
        previousSpeaker = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            focus?.let(audio::abandonAudioFocusRequest)
        } else {
            @Suppress("DEPRECATION")
            audio.abandonAudioFocus(focusListener)
        }
        focus = null
        preparing(null)
        changed(null)
    }

    // Negative focus codes are the loss variants (permanent, transient, can-duck), and each one
    // stops playback through the main handler.
    private val focusListener = AudioManager.OnAudioFocusChangeListener { code ->
        if (code < 0) handler.post { stop() }
    }
    private val noisy = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = stop()
    }
    private val devices = object : AudioDeviceCallback() {
        // Stops only when a headphone-type device goes away. Adding devices is ignored.
        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) {
            if (removedDevices.any { it.type in headphoneTypes }) stop()
        }
    }

    private companion object {
        val headphoneTypes = setOf(
            AudioDeviceInfo.TYPE_WIRED_HEADSET,
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
            AudioDeviceInfo.TYPE_USB_HEADSET,
            AudioDeviceInfo.TYPE_BLE_HEADSET,
            AudioDeviceInfo.TYPE_HEARING_AID,
        )
    }
}
