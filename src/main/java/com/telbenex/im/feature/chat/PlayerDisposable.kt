/*
 * Tears down a video player when its Compose effect is disposed. The listener is detached before
 * the player is released, and then any streaming lease held in state is closed.
 */
package com.telbenex.im.feature.chat

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import com.telbenex.im.data.repository.VideoStreamingCache

private class PlayerDisposable(
    private val player: ExoPlayer,
    private val listener: MediaPlayerListener,
    private val streaming: MutableState<VideoStreamingCache.Lease?>,
) : DisposableEffectResult {
    override fun dispose() {
        player.removeListener(listener)
        player.release()
        // A null lease is skipped.
        streaming.value?.close()
    }
}
