/*
 * Ends voice playback when its effect is disposed. It removes the lifecycle observer first, so no
 * further lifecycle events reach it, and then stops the voice player.
 */
package com.telbenex.im.feature.chat

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.telbenex.im.core.sound.VoiceMessagePlayer

internal class StopVoicePlaybackOnDispose(
    private val playbackLifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val voicePlayer: VoiceMessagePlayer,
) : DisposableEffectResult {
    override fun dispose() {
        playbackLifecycle.removeObserver(observer)
        voicePlayer.stop()
    }
}
