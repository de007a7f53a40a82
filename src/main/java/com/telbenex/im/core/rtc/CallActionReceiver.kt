package com.telbenex.im.core.rtc

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.telbenex.im.core.di.AppContainer

/** Reject and hang-up actions of the call notifications (CallNotifications.endIntent). */
class CallActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val callManager = AppContainer.callManager
        // A notification left from an earlier call must not end the current one.
        val callId = intent.getStringExtra(CallNotifications.EXTRA_CALL_ID)
        if (callId.isNullOrBlank() || callId != callManager.state.value.callId) return
        when (intent.action) {
            "reject" -> callManager.reject()
            "hangup" -> callManager.cancelOrHangup()
        }
    }
}
