package com.telbenex.im.core.di

import com.telbenex.im.core.rtc.CallNotifications
import com.telbenex.im.core.rtc.CallPhase

private suspend fun AppContainer.watchCallState() {
    var previous: Pair<String, CallPhase>? = null
    callManager.state.collect { state ->
        val current = state.callId to state.phase
        // Reposts the notification only when call id or phase changes.
        if (current != previous) {
            previous = current
            CallNotifications.update(appContext, state)
        }
    }
}
