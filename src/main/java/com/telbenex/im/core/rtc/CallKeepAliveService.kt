package com.telbenex.im.core.rtc

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.telbenex.im.R
import com.telbenex.im.core.di.AppContainer
import com.telbenex.im.core.log.AppFileLogger

class CallKeepAliveService : Service() {
    private val TAG = "CallKeepAlive"
    private val CHANNEL_ID = "telbenex_call_keep_alive"
    private val NOTIFICATION_ID = 4201

    override fun onCreate() {
        super.onCreate()
        AppFileLogger.i(TAG, "onCreate")
    }

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int
    ): Int {
        try {
            createChannel()
            AppFileLogger.i(TAG, "start foreground")
            // The service is started with startForegroundService, so it must promote itself
            // quickly. If that throws, the failure is logged and the service stops instead of
            // crashing the app.
            // Without an explicit type, API 34+ asks for every type in the manifest, and phoneCall
            // (not a dialer) or camera (an audio call may lack the permission) refuse the start.
            val type = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or
                if (AppContainer.callManager.state.value.isVideo) ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA else 0
            ServiceCompat.startForeground(this, NOTIFICATION_ID, buildNotification(), type)
        } catch (t: RuntimeException) {
            AppFileLogger.w(TAG, "Cannot promote call service to foreground", t)
            stopSelf()
        }
        // Nothing to keep alive: promoted above as startForegroundService requires, then stopped;
        // not sticky, so the system never restarts it without a new start request.
        if (!AppContainer.callManager.state.value.active) stopSelf()
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        AppFileLogger.i(TAG, "onDestroy")
        // Wrapped in runCatching so super.onDestroy still runs if removing the foreground state
        // throws.
        runCatching { stopForeground(STOP_FOREGROUND_REMOVE) }
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun buildNotification(): Notification {
        val call = AppContainer.callManager.state.value
        val context: Context = this
        return NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_call_notification)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("通话正在进行")
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setOngoing(true)
            .setShowWhen(false)
            .setContentIntent(CallNotifications.openIntent(context, call.callId))
            .addAction(0, "挂断", CallNotifications.endIntent(context, call.callId, false))
            .build()
    }

    private fun createChannel() {
        // Notification channels exist only from API 26; earlier versions post without one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = ContextCompat.getSystemService(this, NotificationManager::class.java)
        val channel = NotificationChannel(
            CHANNEL_ID,
            "通话保活",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "保持通话在息屏后继续运行"
            setSound(null, null)
        }
        manager?.createNotificationChannel(channel)
    }

    companion object {
        fun start(context: Context) {
            val intent = Intent(context, CallKeepAliveService::class.java)
            runCatching {
                // Start failures are only logged, so callers never see an exception from here.
                ContextCompat.startForegroundService(context, intent)
            }.onFailure { t ->
                AppFileLogger.w("CallKeepAlive", "startForegroundService failed", t)
            }
        }

        fun stop(context: Context) {
            val intent = Intent(context, CallKeepAliveService::class.java)
            runCatching {
                context.stopService(intent)
            }.onFailure { t ->
                AppFileLogger.w("CallKeepAlive", "stop service failed", t)
            }
        }
    }
}
