/*
 * Posts one incoming-call notification while a call is ringing and removes it in every other
 * state. update is the entry point: it checks the call phase, the login state and the notification
 * permission, makes sure a silent channel exists, then builds the notification. Tapping the
 * notification or answering goes through openIntent to MainActivity, and declining goes through
 * endIntent to CallActionReceiver. Every post and cancel uses the one fixed ID, so a newer call
 * replaces the older notification.
 */
package com.telbenex.im.core.rtc

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.telbenex.im.MainActivity
import com.telbenex.im.R
import com.telbenex.im.core.di.AppContainer
import com.telbenex.im.core.log.AppFileLogger

object CallNotifications {
    private const val TAG = "CallNotifications"
    private const val CHANNEL = "telbenex_incoming_calls"
    private const val ID = 4202
    const val EXTRA_CALL_ID = "notification_call_id"
    const val EXTRA_ACCEPT = "notification_accept_call"

    fun update(context: Context, state: CallUiState) {
        try {
            updateNotification(context, state)
        } catch (e: RuntimeException) {
            AppFileLogger.w(TAG, "Notification update failed phase=${state.phase}", e)
        }
    }

    private fun updateNotification(context: Context, state: CallUiState) {
        val manager = NotificationManagerCompat.from(context)
        // The notification is cancelled for any phase other than Ringing, for a blank call ID, or
        // when the session is logged out, so answering, ending or logging out removes it on the
        // next update.
        if (state.phase != CallPhase.Ringing || state.callId.isBlank() || !AppContainer.sessionManager.loggedIn.value) {
            manager.cancel(ID)
            return
        }
        // If notifications are disabled, or the permission is missing on Android 13 and later,
        // this returns without cancelling, so any notification already posted stays up.
        if (!manager.areNotificationsEnabled() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL, "语音与视频来电", NotificationManager.IMPORTANCE_HIGH)
            // A null sound makes the channel silent. Channel sound can't be changed once the
            // channel exists, so creating it again on each update doesn't alter it.
            channel.setSound(null, null)
            context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
        }
        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_call_notification)
            .setContentTitle(state.peerName.ifBlank { "来电" })
            .setContentText(if (state.isVideo) "视频来电，点击查看" else "语音来电，点击查看")
            .setContentIntent(openIntent(context, state.callId, accept = false))
            // Answering opens the app, which asks for the microphone first; declining needs no UI.
            .addAction(0, "拒绝", endIntent(context, state.callId, reject = true))
            .addAction(0, "接听", openIntent(context, state.callId, accept = true))
            .setAllowSystemGeneratedContextualActions(false)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .setOngoing(true)
            .setTimeoutAfter(30_000)
            .build()
        manager.notify(ID, notification)
    }

    /** Takes down the ringing notification, e.g. when the account logs out. */
    fun clear(context: Context) {
        NotificationManagerCompat.from(context).cancel(ID)
    }

    fun openIntent(context: Context, callId: String, accept: Boolean = false): PendingIntent {
        val intent = Intent(context, MainActivity::class.java)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra(EXTRA_CALL_ID, callId)
            .putExtra(EXTRA_ACCEPT, accept)
            .setData(Uri.parse("telbenex://call/$callId/${if (accept) "accept" else "open"}"))
        return PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    fun endIntent(context: Context, callId: String, reject: Boolean): PendingIntent {
        val intent = Intent(context, CallActionReceiver::class.java)
            .putExtra(EXTRA_CALL_ID, callId)
            .setAction(if (reject) "reject" else "hangup")
            .setData(Uri.parse("telbenex://call/$callId/${if (reject) "reject" else "hangup"}"))
        return PendingIntent.getBroadcast(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }
}
