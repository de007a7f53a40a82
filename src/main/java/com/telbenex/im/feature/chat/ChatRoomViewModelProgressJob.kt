/*
 * Forwards progress values from the channel until it closes, skipping small steps and ignoring
 * update failures other than cancellation.
 */
package com.telbenex.im.feature.chat

import java.util.concurrent.CancellationException
import kotlinx.coroutines.channels.Channel

internal suspend fun progressJob(updates: Channel<Float>, updateProgress: suspend (Float) -> Unit) {
    var last = -1f
    for (value in updates) {
        // After 0.50 is sent, 0.51 is skipped, while 0.52 and 1 are sent.
        if (value < 1f && last >= 0f && value - last < 0.02f) continue
        try { updateProgress(value) } catch (error: CancellationException) { throw error } catch (_: Exception) {}
        last = value
    }
}
