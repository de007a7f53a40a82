package com.telbenex.im.core.rtc

import android.content.Context

/**
 * One place that prepares the RTC SDK before an engine or a render view is made. The SDK keeps
 * process-wide state, so it is set up once with the application context and never with an activity.
 */
object DingRtcNativeBootstrap {
    @Volatile private var appContext: Context? = null

    fun ensureInitialized(context: Context) {
        if (appContext != null) return
        synchronized(this) {
            if (appContext == null) appContext = context.applicationContext
        }
    }
}
