package com.telbenex.im.core.rtc

import kotlinx.coroutines.delay

/**
 * A zero or negative delay resets at once. Each rtc call is guarded so that one failure cannot
 * skip the later cleanup or the final state reset.
 */
private suspend fun CallManager.resetAfterDelay(delayMs: Long) {
    if (delayMs > 0) delay(delayMs)
    timerJob?.cancel()
    rtcJoinJob?.cancel()
    rtcJoinJob = null
    cameraToggleJob?.cancel()
    cameraToggleJob = null
    stopIncomingCountdown()
    soundPlayer.stopCallLoop()
    runCatching { rtc.leave() }
    runCatching { rtc.destroy() }
    audioController.end()
    _state.value = CallUiState()
}
