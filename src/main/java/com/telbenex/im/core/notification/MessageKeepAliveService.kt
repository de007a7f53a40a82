/*
 * Runs a foreground service. Each start first asks BackgroundMessageController whether it should
 * run at all; if so, it builds a silent, ongoing notification, promotes itself with it and only
 * then opens the WebSocket. Success, failure and destruction are each reported back to that
 * controller, so the controller's view follows the service's own lifecycle.
 */
package com.telbenex.im.core.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.telbenex.im.MainActivity
import com.telbenex.im.R
import com.telbenex.im.core.di.AppContainer

/**
 * The optional "后台持续接收消息" foreground service: its persistent notification keeps the process,
 * and so the WebSocket, alive while no activity is shown. BackgroundMessageController starts and
 * stops it and hears back through started/stopped/failed.
 */
class MessageKeepAliveService : Service() {
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Checked on every start, restarts after a process kill included, so a restart after the
        // option was turned off stops at once without showing a notification.
        if (!BackgroundMessageController.shouldRun(this)) {
            stopSelf()
            return START_NOT_STICKY
        }
        try {
            // Notification channels exist only from API 26; below that NotificationCompat ignores
            // the channel id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                    NotificationChannel(CHANNEL_ID, "后台接收消息", NotificationManager.IMPORTANCE_LOW).apply { setSound(null, null) },
                )
            }
            // Tapping the notification opens MainActivity and clears any activities above it; the
            // PendingIntent is immutable, since newer platforms require a mutability flag.
            val open = PendingIntent.getActivity(
                this,
                0,
                Intent(this, MainActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            val notification = NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_call_notification)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("正在后台接收消息")
                .setContentIntent(open)
                .setOngoing(true)
                .setShowWhen(false)
                .setSilent(true)
                .build()
            // The controller hears started only after the service is in the foreground, and the
            // socket connects only after that.
            startForeground(NOTIFICATION_ID, notification)
            BackgroundMessageController.started()
            AppContainer.wsClient.connect(false)
        } catch (e: RuntimeException) {
            // A RuntimeException from any step above, such as a refused foreground start, is
            // handed to the controller and the service stops itself.
            BackgroundMessageController.failed(e)
            stopSelf()
        }
        // Sticky: if the system ends the process, it starts the service again and the socket with it.
        return START_STICKY
    }

    override fun onDestroy() {
        // Reported before the platform's own teardown, whether the stop came from stopSelf or from
        // outside.
        BackgroundMessageController.stopped()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private companion object {
        const val CHANNEL_ID = "telbenex_background_messages"
        const val NOTIFICATION_ID = 4203
    }
}
