package com.telbenex.im.feature.chat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

private suspend fun CoroutineScope.uploadWithProgress(
    upload: suspend (((Float) -> Unit) -> Result<String>),
    updateProgress: suspend (Float) -> Unit,
): Result<String> {
    // Conflated, so trySend never suspends and a slow updateProgress only sees the newest value.
    val updates = Channel<Float>(Channel.CONFLATED)
    val forwarder = launch { progressJob(updates, updateProgress) }
    // Close then join on both paths, so the last value is delivered before returning or
    // rethrowing.
    val result = try { upload { value -> updates.trySend(value.coerceIn(0f, 1f)) } }
    catch (error: Throwable) { updates.close(); forwarder.join(); throw error }
    updates.close(); forwarder.join()
    return result
}
