/*
 * Plays the app's short notification sounds and a vibration from raw resources. A call ringtone
 * loops in a single stored player: playCallLoop and stopCallLoop take one lock around every change
 * to it, and the player is always torn down through stopCallLoopLocked. Message sounds and
 * vibrations are fire-and-forget: each builds its own player or vibration and cleans up after
 * itself. Any failure is logged and never thrown to the caller.
 */
package com.telbenex.im.core.sound

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

import androidx.core.content.ContextCompat

import com.telbenex.im.R
import com.telbenex.im.core.log.AppFileLogger

class AppSoundPlayer(context: Context) {
    private val appContext = context.applicationContext
    /**
     * Serializes starting and stopping the looping call player, including the stop triggered from
     * its error listener.
     */
    private val lock = Any()
    private var callPlayer: MediaPlayer? = null
    /**
     * Starts at 0 so that the first message sound passes the debounce check.
     */
    private var lastMessageSoundMs = 0L

    fun playCallLoop() {
        synchronized(lock) {
            if (callPlayer?.isPlaying == true) return
            // Reached when no player is stored or the stored one is not playing, so a leftover
            // player is released before a new one is built.
            stopCallLoopLocked()
            AppFileLogger.i(TAG, "playCallLoop")
            runCatching {
                createPlayer(R.raw.sound_call).apply {
                    isLooping = true
                    // Returning true marks the error as handled, so MediaPlayer does not also fire
                    // a completion callback.
                    setOnErrorListener { _, what, extra ->
                        AppFileLogger.w(TAG, "call sound error what=$what extra=$extra")
                        stopCallLoop()
                        true
                    }
                    start()
                    // Stored only after start() succeeds, so callPlayer never holds a player that
                    // failed to start.
                    callPlayer = this
                }
            }.onFailure {
                AppFileLogger.w(TAG, "playCallLoop failed", it)
                stopCallLoopLocked()
            }
        }
    }

    fun stopCallLoop() {
        synchronized(lock) {
            stopCallLoopLocked()
        }
    }

    /**
     * Sounds closer together than MESSAGE_DEBOUNCE_MS collapse into one. With calls at 1000, 1200
     * and 1300 ms, the 1200 call is skipped (200 < 300) and the 1300 call plays (300 is not <
     * 300).
     */
    fun playMessageSoundDebounced() {
        val now = System.currentTimeMillis()
        if (now - lastMessageSoundMs < MESSAGE_DEBOUNCE_MS) return
        lastMessageSoundMs = now
        AppFileLogger.i(TAG, "playMessageSound")
        runCatching {
            createPlayer(R.raw.sound_msg1).apply {
                isLooping = false
                // The player is not stored anywhere, so these two listeners are the only places it
                // gets released.
                setOnCompletionListener { release() }
                setOnErrorListener { player, what, extra ->
                    AppFileLogger.w(TAG, "message sound error what=$what extra=$extra")
                    player.release()
                    true
                }
                start()
            }
        }.onFailure {
            AppFileLogger.w(TAG, "playMessageSound failed", it)
        }
    }

    fun vibrateMessage() {
        AppFileLogger.i(TAG, "vibrateMessage")
        runCatching {
            val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                ContextCompat.getSystemService(appContext, VibratorManager::class.java)?.defaultVibrator
            } else {
                ContextCompat.getSystemService(appContext, Vibrator::class.java)
            } ?: return
            // Timings in milliseconds: wait 0, vibrate 150, pause 50, vibrate 150.
            val pattern = longArrayOf(0, 150, 50, 150)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // A repeat index of -1 plays the waveform once.
                vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1))
            } else {
                @Suppress("DEPRECATION")
                vibrator.vibrate(pattern, -1)
            }
        }.onFailure {
            AppFileLogger.w(TAG, "vibrateMessage failed", it)
        }
    }

    /**
     * Builds a fully prepared player with ringtone-style attributes, ready for start() as soon as
     * it returns.
     */
    private fun createPlayer(rawResId: Int): MediaPlayer {
        val descriptor = appContext.resources.openRawResourceFd(rawResId)
        return MediaPlayer().apply {
            setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            )
            setDataSource(descriptor.fileDescriptor, descriptor.startOffset, descriptor.length)
            // The descriptor can be closed here because the data source has already been handed to
            // the player.
            descriptor.close()
            // Synchronous prepare, so any decoding error surfaces as an exception inside the
            // caller's runCatching.
            prepare()
        }
    }

    /**
     * The caller must hold lock. If stopping or releasing throws, the error is logged and the
     * reference is still cleared.
     */
    private fun stopCallLoopLocked() {
        callPlayer?.let {
            runCatching {
                if (it.isPlaying) it.stop()
                it.release()
            }.onFailure { error -> AppFileLogger.w(TAG, "stopCallLoop failed", error) }
        }
        callPlayer = null
    }

    private companion object {
        const val TAG = "Sound"
        const val MESSAGE_DEBOUNCE_MS = 300L
    }
}
