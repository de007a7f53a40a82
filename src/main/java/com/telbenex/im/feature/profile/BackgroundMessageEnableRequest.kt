/*
 * Builds a Compose click handler that turns on background message receiving for the logged-in user
 * once notifications are permitted. The handler stores the current uid in saved state. It then
 * asks for POST_NOTIFICATIONS one time on Android 13 and above, or otherwise opens the system
 * notification settings. Results come back through the permission launcher callback or through an
 * ON_RESUME observer. Both paths call complete, which turns the setting on only if the same user
 * is still logged in and notifications are allowed.
 */
package com.telbenex.im.feature.profile

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.telbenex.im.core.di.AppContainer
import com.telbenex.im.core.notification.BackgroundMessageController
import com.telbenex.im.ui.feedback.AppMessages

@Composable
fun rememberBackgroundMessageEnableRequest(): () -> Unit {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // A uid of 0 means no request is pending; rememberSaveable keeps it across recreation while
    // the system screen is in front.
    val pendingUid = rememberSaveable { mutableLongStateOf(0L) }
    // True only between opening settings and the next resume, so other resumes do not trigger a
    // recheck.
    val awaitingSettings = rememberSaveable { mutableStateOf(false) }

    // Re-check the permission when the user returns from the system settings screen.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && awaitingSettings.value) {
                awaitingSettings.value = false
                // If the user came back without allowing notifications, the pending request is
                // dropped so a later event cannot enable it.
                if (!complete(context, pendingUid)) pendingUid.longValue = 0L
            }
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }

    // A denial, or a grant after the account changed, drops the request and shows a toast that
    // points the user to settings.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted || !complete(context, pendingUid)) {
            pendingUid.longValue = 0L
            AppMessages.toast(context, "未开启后台接收，可在“设置 → 消息通知”中允许通知后开启").show()
        }
    }

    return remember(pendingUid, context, launcher, awaitingSettings) {
        {
            // Taking the uid at click time lets complete detect an account switch while the system
            // screen is open.
            pendingUid.longValue = AppContainer.sessionManager.uid
            if (!AppContainer.sessionManager.loggedIn.value || pendingUid.longValue <= 0L) {
                pendingUid.longValue = 0L
            } else if (!complete(context, pendingUid)) {
                // If notifications are already allowed, the complete call above has enabled the
                // setting and no UI is shown.
                val prompts = context.getSharedPreferences("permission_prompts", Context.MODE_PRIVATE)
                // The system permission dialog is offered at most once per install; after that, or
                // below Android 13, the settings screen is opened.
                val legacyAsked = prompts.getBoolean("background_notification_asked", false)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !legacyAsked &&
                    ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
                ) {
                    // Both flags are written before the launch so a denial is not asked again.
                    prompts.edit().putBoolean("notification_asked", true)
                        .putBoolean("background_notification_asked", true).apply()
                    launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
                } else {
                    // Set before starting the activity so the resume after returning runs the
                    // recheck.
                    awaitingSettings.value = true
                    if (!openBackgroundNotificationSettings(context)) {
                        awaitingSettings.value = false
                        pendingUid.longValue = 0L
                    }
                }
            }
        }
    }
}

private fun complete(context: Context, pendingUid: MutableLongState): Boolean {
    val sessionManager = AppContainer.sessionManager
    // For example, if 42 is pending but uid is now 57, the request is cleared and nothing is
    // enabled.
    if (pendingUid.longValue <= 0L || !sessionManager.loggedIn.value || sessionManager.uid != pendingUid.longValue) {
        pendingUid.longValue = 0L
        return false
    }
    // pendingUid is left as it is here, and each caller decides whether to clear it.
    if (!BackgroundMessageController.notificationsAllowed(context)) return false
    pendingUid.longValue = 0L
    AppContainer.notificationSettingsRepository.setBackgroundReceiveEnabled(true)
    return true
}

fun openBackgroundNotificationSettings(context: Context): Boolean {
    // The channel page is only used on API 26 and above when the channel exists and app
    // notifications are on. Otherwise the app-level page is used.
    val channelOpenable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
        context.getSystemService(NotificationManager::class.java)
            ?.getNotificationChannel("telbenex_background_messages") != null &&
        NotificationManagerCompat.from(context).areNotificationsEnabled()
    val settingsAction = when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> {
            if (channelOpenable) Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS
            else Settings.ACTION_APP_NOTIFICATION_SETTINGS
        }
        else -> Settings.ACTION_APPLICATION_DETAILS_SETTINGS
    }
    val settings = Intent(
        settingsAction,
    ).apply {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
            if (channelOpenable) putExtra(Settings.EXTRA_CHANNEL_ID, "telbenex_background_messages")
        } else {
            // Below API 26 the app details screen is chosen by a package URI instead of extras.
            data = Uri.parse("package:${context.packageName}")
        }
    }
    // The app details screen is only tried if starting the first intent throws.
    val opened = runCatching { context.startActivity(settings) }.isSuccess ||
        runCatching {
            context.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}")))
        }.isSuccess
    if (!opened) AppMessages.toast(context, "请在手机设置中允许 兔工通 显示通知").show()
    // False tells the caller that no screen opened, so it resets its waiting state.
    return opened
}
