package com.telbenex.im.core.rtc

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import androidx.core.content.ContextCompat

/**
 * Sends call audio to the loudspeaker or the earpiece while a call is up: through the
 * communication device on API 31+, through speakerphone before. Each change reports the route in
 * effect, so the call screen shows what the device really does.
 */
class CommunicationAudioRoute(context: Context) {
    private val audioManager = ContextCompat.getSystemService(context, AudioManager::class.java)
    private var onSpeakerChanged: ((Boolean) -> Unit)? = null
    private var speaker = false
    private var active = false

    fun setOnSpeakerChanged(callback: ((Boolean) -> Unit)?) {
        onSpeakerChanged = callback
    }

    fun begin(speakerEnabled: Boolean) {
        active = true
        setSpeaker(speakerEnabled)
    }

    fun setSpeaker(enabled: Boolean) {
        speaker = enabled
        refresh()
    }

    /** Applies the chosen route again, e.g. after the engine or a headset changed it. */
    fun refresh() {
        val am = audioManager ?: return
        if (!active) return
        val on = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val type = if (speaker) AudioDeviceInfo.TYPE_BUILTIN_SPEAKER else AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
            am.availableCommunicationDevices.firstOrNull { it.type == type }?.let { am.setCommunicationDevice(it) }
            // No communication device reported (none available): the choice stands as made.
            am.communicationDevice?.let { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER } ?: speaker
        } else {
            @Suppress("DEPRECATION")
            am.isSpeakerphoneOn = speaker
            @Suppress("DEPRECATION")
            am.isSpeakerphoneOn
        }
        onSpeakerChanged?.invoke(on)
    }

    fun end() {
        active = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            audioManager?.clearCommunicationDevice()
        } else {
            @Suppress("DEPRECATION")
            audioManager?.isSpeakerphoneOn = false
        }
    }
}
