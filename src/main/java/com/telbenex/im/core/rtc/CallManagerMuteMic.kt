package com.telbenex.im.core.rtc

/**
 * A failed mute is ignored so that starting the call is not aborted.
 */
private suspend fun CallManager.muteMicOnStart() {
    runCatching { rtc.muteMic(true) }
}
