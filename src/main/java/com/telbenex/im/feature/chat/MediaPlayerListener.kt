/*
 * Copies player events into Compose state. Each playback state change is written to an int state.
 * Each error sets a display message in the failure state and logs the error code name.
 */
package com.telbenex.im.feature.chat

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import com.telbenex.im.core.log.AppFileLogger

internal class MediaPlayerListener(
    private val playbackState: MutableIntState,
    private val failure: MutableState<String?>,
) : Player.Listener {
    override fun onPlaybackStateChanged(state: Int) {
        playbackState.intValue = state
    }

    override fun onPlayerError(error: PlaybackException) {
        failure.value = videoPlaybackErrorText(error)
        AppFileLogger.w("VideoPlayback", "Playback failed code=${error.errorCodeName}")
    }
}
