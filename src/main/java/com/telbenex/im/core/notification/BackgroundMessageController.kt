/*
 * Keeps a message keep-alive foreground service in step with login state, the background-receive
 * setting, notification permission and whether any activity is resumed. init registers lifecycle
 * callbacks and collects the login and settings flows. Each emission, and each activity resume,
 * runs reconcile, which asks backgroundMessageAction for a decision and then starts or stops the
 * service. The status flow moves through STOPPED, STARTING, RUNNING and FAILED, and started,
 * stopped and failed update it from outside reconcile.
 */
package com.telbenex.im.core.notification

import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.telbenex.im.core.di.AppContainer
import com.telbenex.im.core.log.AppFileLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine

object BackgroundMessageController : Application.ActivityLifecycleCallbacks {
    /**
     * Runs the collector on the main thread, which is also where the lifecycle callbacks that
     * touch resumedActivities run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private lateinit var application: Application
    private lateinit var serviceIntent: Intent

    /**
     * A non-empty set means the app is in the foreground.
     */
    private val resumedActivities = mutableSetOf<Activity>()
    private val mutableStatus = MutableStateFlow(BackgroundMessageStatus.STOPPED)
    val status: StateFlow<BackgroundMessageStatus> = mutableStatus.asStateFlow()

    fun init(app: Application) {
        // Repeat calls return early, so callbacks are registered and the flows collected only
        // once.
        if (::application.isInitialized) return
        application = app
        serviceIntent = Intent(app, MessageKeepAliveService::class.java)
        app.registerActivityLifecycleCallbacks(this)
        scope.launch {
            // combine emits once both flows have a value and again on every change. The pair is
            // ignored because reconcile rereads the current values.
            combine(
                AppContainer.sessionManager.loggedIn,
                AppContainer.notificationSettingsRepository.settings
            ) { loggedIn, settings -> loggedIn to settings.backgroundReceiveEnabled }
                .collect { reconcile() }
        }
    }

    fun notificationsAllowed(context: Context): Boolean {
        // A missing channel counts as allowed; only a channel set to IMPORTANCE_NONE blocks.
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = context.getSystemService(NotificationManager::class.java)
            val channel = manager?.getNotificationChannel("telbenex_background_messages")
            if (channel != null && channel.importance == NotificationManager.IMPORTANCE_NONE) return false
        }
        return true
    }

    /**
     * Applies the same three checks that make the policy STOP, ignoring foreground and status.
     */
    fun shouldRun(context: Context): Boolean {
        return AppContainer.sessionManager.loggedIn.value &&
            AppContainer.notificationSettingsRepository.settings.value.backgroundReceiveEnabled &&
            notificationsAllowed(context)
    }

    private fun reconcile() {
        val enabled = AppContainer.notificationSettingsRepository.settings.value.backgroundReceiveEnabled
        val loggedIn = AppContainer.sessionManager.loggedIn.value
        val context = application
        val allowed = notificationsAllowed(context)
        val foreground = resumedActivities.isNotEmpty()
        // Example: enabled, logged in, allowed, resumed and STOPPED gives START, while RUNNING
        // gives KEEP. FAILED makes active false, so a resume retries START.
        val action = backgroundMessageAction(
            enabled = enabled,
            loggedIn = loggedIn,
            notificationsAllowed = allowed,
            foreground = foreground,
            active = status.value == BackgroundMessageStatus.STARTING || status.value == BackgroundMessageStatus.RUNNING,
            starting = status.value == BackgroundMessageStatus.STARTING
        )
        when (action) {
            BackgroundMessageAction.STOP -> {
                // STOP never arrives while STARTING, so status here is STOPPED, RUNNING or FAILED.
                // Only RUNNING stops the service, and FAILED is cleared.
                if (status.value == BackgroundMessageStatus.RUNNING) context.stopService(serviceIntent)
                mutableStatus.value = BackgroundMessageStatus.STOPPED
            }
            BackgroundMessageAction.START -> {
                // Set before the call so that a reconcile during startup gets KEEP or
                // WAIT_FOR_START rather than a second start.
                mutableStatus.value = BackgroundMessageStatus.STARTING
                try {
                    ContextCompat.startForegroundService(context, serviceIntent)
                } catch (exception: RuntimeException) {
                    failed(exception)
                }
            }
            // WAIT_FOR_START keeps STARTING. The stop is applied by a later reconcile, once status
            // has left STARTING.
            BackgroundMessageAction.KEEP,
            BackgroundMessageAction.WAIT_FOR_FOREGROUND,
            BackgroundMessageAction.WAIT_FOR_START -> Unit
        }
    }

    /**
     * Does not reconcile, so a change made during STARTING is acted on only at the next emission
     * or resume.
     */
    internal fun started() {
        mutableStatus.value = BackgroundMessageStatus.RUNNING
    }

    internal fun stopped() {
        // FAILED survives a stop report until reconcile issues STOP or a new START.
        if (status.value != BackgroundMessageStatus.FAILED) {
            mutableStatus.value = BackgroundMessageStatus.STOPPED
        }
    }

    internal fun failed(error: RuntimeException) {
        mutableStatus.value = BackgroundMessageStatus.FAILED
        AppFileLogger.w("BackgroundMessages", "Cannot start message foreground service", error)
    }

    override fun onActivityResumed(activity: Activity) {
        resumedActivities += activity
        // Reconcile runs on resume only, never on pause, so leaving the foreground neither starts
        // nor stops the service.
        AppContainer.wsClient.activity.setForeground(true)
        reconcile()
    }

    override fun onActivityPaused(activity: Activity) {
        resumedActivities -= activity
        // Sends false only when the last resumed activity pauses, so switching activities doesn't
        // toggle it.
        if (resumedActivities.isEmpty()) {
            AppContainer.wsClient.activity.setForeground(false)
        }
    }

    override fun onActivityDestroyed(activity: Activity) {
        // Ensures a destroyed activity can never count as resumed.
        resumedActivities -= activity
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivityStarted(activity: Activity) = Unit
    override fun onActivityStopped(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
}
