package com.telbenex.im.feature.chat

/**
 * Sends 1f on the caller's context, unlike downloadFile's Main-thread updates.
 */
private suspend fun reportFullProgress(
    onProgress: suspend (Float) -> Unit
) {
    onProgress(1f)
}
