/*
 * Hosts the app's single Compose screen, giving it chat, destination and call targets taken from
 * the launch intent and from later intents. onCreate and onNewIntent run the same intake: pass the
 * intent to IncomingShareStore, then copy the targets into Compose-backed fields that
 * TelbenexAppRoot reads, so the newest intent wins. The root clears most of these fields through
 * its callbacks. Startup is held behind a timed launch cover and then a notification-permission
 * explainer that appears at most once per install. onResume and onPause tell the endpoint manager,
 * the socket client and the notification helper about foreground state.
 */
package com.telbenex.im

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import com.telbenex.im.core.di.AppContainer
import com.telbenex.im.core.notification.NotificationChatTarget
import com.telbenex.im.core.notification.notificationChatTargetOrNull
import com.telbenex.im.core.notification.notificationDestinationOrNull
import com.telbenex.im.core.notification.TelbenexNotificationHelper
import com.telbenex.im.core.share.IncomingShareStore
import com.telbenex.im.navigation.TelbenexAppRoot
import com.telbenex.im.ui.components.TelbenexAlertDialog
import com.telbenex.im.ui.feedback.AppMessages
import com.telbenex.im.ui.theme.TuchatandroidTheme
import kotlinx.coroutines.delay

class MainActivity : ComponentActivity() {
    /**
     * Backed by Compose state so targets that arrive later through onNewIntent recompose
     * TelbenexAppRoot without recreating the activity.
     */
    private var notificationChatTarget by mutableStateOf<NotificationChatTarget?>(null)
    /**
     * Like the chat target, this is cleared only when the root calls its consumed callback.
     */
    private var notificationDestination by mutableStateOf<String?>(null)
    /**
     * Set from the notification_call_id extra and set back to null when the root calls
     * onCallAction.
     */
    private var notificationCallId by mutableStateOf<String?>(null)
    /**
     * No callback resets this flag; it changes only when readCallIntent reads the next intent.
     */
    private var acceptNotificationCall by mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        // setTheme runs before super.onCreate so the theme is already in place when the window is
        // set up.
        setTheme(R.style.Theme_Tuchatandroid)
        super.onCreate(savedInstanceState)
        // A missing theme_mode key counts as "system". For example, "system" with night mode on
        // gives dark, "light" with night mode on gives light, and "dark" is always dark.
        val prefs = getSharedPreferences("chat_appearance", MODE_PRIVATE)
        val themeMode = prefs.getString("theme_mode", "system")
        val launchDark = themeMode == "dark" || (
            themeMode != "light" &&
                (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                Configuration.UI_MODE_NIGHT_YES
        )
        // Gives the window a background that matches the chosen mode, so the window shows that
        // colour before Compose draws anything.
        window.setBackgroundDrawable(ColorDrawable(Color.parseColor(if (launchDark) "#17212B" else "#F7FFFC")))
        // FLAG_SECURE blocks screenshots and screen recording of this activity, including the
        // launch cover and dialogs.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        IncomingShareStore.receive(this, intent)
        notificationChatTarget = intent?.notificationChatTargetOrNull()
        notificationDestination = intent?.notificationDestinationOrNull()
        readCallIntent(intent)
        // The cover shows only on a fresh launch. After recreation, such as rotation or a process
        // restore, savedInstanceState is not null and the cover is skipped.
        val shouldShowLaunchCover = savedInstanceState == null

        // Fully transparent status and navigation bars in both light and dark mode.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.auto(Color.TRANSPARENT, Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.auto(Color.TRANSPARENT, Color.TRANSPARENT),
        )

        setContent {
            TuchatandroidTheme {
                var showLaunchCover by rememberSaveable { mutableStateOf(shouldShowLaunchCover) }
                var showNotificationExplainer by rememberSaveable { mutableStateOf(false) }
                var notificationPermissionChecked by rememberSaveable { mutableStateOf(false) }
                // True from just before the system dialog opens until the result callback runs. It
                // is cleared whether the permission was granted or not.
                var notificationPermissionRequestInFlight by rememberSaveable { mutableStateOf(false) }
                val notificationPermissionLauncher = rememberLauncherForActivityResult(
                    ActivityResultContracts.RequestPermission(),
                ) { granted ->
                    notificationPermissionRequestInFlight = false
                    // A refusal only shows a long toast. There is no second request, because
                    // notification_asked was already stored before the explainer opened.
                    if (!granted) {
                        AppMessages.toast(
                            this,
                            "\u53ef\u5728\u201c\u8bbe\u7f6e \u2192 \u6d88\u606f\u901a\u77e5\u201d\u4e2d\u5f00\u542f\u7cfb\u7edf\u901a\u77e5\u6743\u9650",
                            Toast.LENGTH_LONG,
                        ).show()
                    }
                }
                // Keyed on showLaunchCover. The first run sees true, waits 1100 ms and sets it to
                // false. That change restarts both effects, and this one then does nothing.
                LaunchedEffect(showLaunchCover) {
                    if (showLaunchCover) {
                        delay(1100)
                        showLaunchCover = false
                    }
                }
                // Runs its check only after the cover is gone. The explainer appears only on API
                // 33 or higher, when POST_NOTIFICATIONS is not granted and the stored flag is
                // unset.
                LaunchedEffect(showLaunchCover) {
                    if (showLaunchCover) return@LaunchedEffect
                    val prompts = getSharedPreferences("permission_prompts", MODE_PRIVATE)
                    val notificationAsked = prompts.getBoolean("notification_asked", false)
                    if (
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                        ContextCompat.checkSelfPermission(
                            this@MainActivity,
                            Manifest.permission.POST_NOTIFICATIONS,
                        ) != PackageManager.PERMISSION_GRANTED &&
                        !notificationAsked
                    ) {
                        // The flag is written before the explainer opens, so closing the explainer
                        // or choosing the dismiss button still counts as asked.
                        prompts.edit { putBoolean("notification_asked", true) }
                        showNotificationExplainer = true
                    }
                    // Set whether or not a prompt was needed, so atRootStartup can become true on
                    // older API levels or when the permission is already granted.
                    notificationPermissionChecked = true
                }
                Box(contentAlignment = Alignment.TopStart) {
                    // The root's startup prompt is held back while the cover, the pending check,
                    // the explainer or the system permission dialog is up, so its UI never
                    // competes with them.
                    TelbenexAppRoot(
                        window = window,
                        notificationChatTarget = notificationChatTarget,
                        notificationDestination = notificationDestination,
                        callAction = notificationCallId,
                        showCallNotification = acceptNotificationCall,
                        onCallAction = { notificationCallId = null },
                        onNotificationChatConsumed = { notificationChatTarget = null },
                        onNotificationDestinationConsumed = { notificationDestination = null },
                        atRootStartup = !showLaunchCover &&
                            notificationPermissionChecked &&
                            !showNotificationExplainer &&
                            !notificationPermissionRequestInFlight,
                    )
                    // Declared after the root inside the Box, so the cover draws on top of it. It
                    // fades in over 120 ms and fades out over 260 ms.
                    AnimatedVisibility(
                        visible = showLaunchCover,
                        enter = fadeIn(tween(120)),
                        exit = fadeOut(tween(260)),
                    ) {
                        TelbenexLaunchCover()
                    }
                }
                // Every way out closes the explainer. Only the confirm button goes on to the
                // system request, and it checks the API level again before launching it.
                if (showNotificationExplainer) {
                    TelbenexAlertDialog(
                        onDismissRequest = { showNotificationExplainer = false },
                        confirmButton = {
                            TextButton(onClick = {
                                showNotificationExplainer = false
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                    // Set before launch so atRootStartup stays false in the gap
                                    // before the system dialog appears.
                                    notificationPermissionRequestInFlight = true
                                    notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                                }
                            }) {
                                Text("\u5141\u8bb8")
                            }
                        },
                        dismissButton = {
                            TextButton(onClick = { showNotificationExplainer = false }) {
                                Text("\u4ee5\u540e\u518d\u8bf4")
                            }
                        },
                        title = { Text("\u5141\u8bb8\u901a\u77e5\uff0c\u51c6\u65f6\u6536\u6d88\u606f") },
                        text = {
                            Text(
                                "\u53d1\u9001\u6d88\u606f\u65f6\uff0c\u5bf9\u65b9\u4f1a\u6536\u5230\u7cfb\u7edf\u63d0\u9192\u3002\u6211\u4eec\u4e0d\u4f1a\u5728\u540e\u53f0\u6301\u7eed\u63a8\u9001\uff0c\u4e5f\u4e0d\u4f1a\u6536\u96c6\u901a\u8baf\u5f55\u3001\u901a\u8bdd\u8bb0\u5f55\u6216\u77ed\u4fe1\u5185\u5bb9\u3002\u5373\u4f7f\u6682\u65f6\u62d2\u7edd\uff0c\u59cb\u7ec8\u8fd8\u80fd\u5728 App \u5185\u63a5\u6536\u3002",
                            )
                        },
                    )
                }
            }
        }
    }

    /**
     * Repeats the intake from onCreate. setIntent makes later intent reads return this intent.
     * Each field takes whatever its reader returns, so a pending target the root has not yet
     * consumed is replaced.
     */
    override fun onNewIntent(intent: android.content.Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        IncomingShareStore.receive(this, intent)
        notificationChatTarget = intent.notificationChatTargetOrNull()
        notificationDestination = intent.notificationDestinationOrNull()
        readCallIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, not only the first, so the endpoint manager, the socket connection
        // and the notification helper are brought back to foreground each time the activity
        // returns.
        AppContainer.endpointManager.foreground()
        AppContainer.wsClient.resumeConnection()
        TelbenexNotificationHelper.onAppForeground(this)
    }

    override fun onPause() {
        // The helper is told about background state before super.onPause runs.
        TelbenexNotificationHelper.onAppBackground()
        super.onPause()
    }

    /**
     * Reads both call extras and then removes them from the intent object. Reading the same intent
     * again then gives null and false, not a repeat of the call action. A null intent clears both
     * fields.
     */
    private fun readCallIntent(source: android.content.Intent?) {
        notificationCallId = source?.getStringExtra("notification_call_id")
        acceptNotificationCall = source?.getBooleanExtra("notification_accept_call", false) == true
        source?.removeExtra("notification_call_id")
        source?.removeExtra("notification_accept_call")
    }
}
