/*
 * Renders a scrollable notification settings screen from the view model's settings state, and
 * writes each change back through the model's setters. The screen recomposes whenever settings
 * emits a new value. The master switch decides whether the sound, vibration and banner rows are
 * shown. Two more rows follow, and the last one launches system settings, with a fallback page if
 * the first launch fails.
 */
package com.telbenex.im.feature.profile

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.telbenex.im.ui.components.TelbenexBackTopBar
import com.telbenex.im.ui.components.TelbenexMenuRow
import com.telbenex.im.ui.components.TelbenexSwitch

@Composable
fun NotificationSettingsScreen(
    onBack: () -> Unit,
    model: NotificationSettingsViewModel = viewModel()
) {
    // collectAsState subscribes while this composable is in composition, and the delegated
    // settings always reads the latest emitted value.
    val settings by model.settings.collectAsState()
    Scaffold(
        topBar = { TelbenexBackTopBar(title = "消息通知", onBack = onBack) }
    ) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background)
                .padding(padding)
                .verticalScroll(rememberScrollState())
        ) {
            Spacer(Modifier.height(12.dp))
            NotificationSwitchRow("消息通知", settings.notifyEnabled, model::setNotifyEnabled)
            // When the master switch is off, the three sub-rows leave composition, but hiding them
            // does not itself change their values in settings.
            if (settings.notifyEnabled) {
                Spacer(Modifier.height(12.dp))
                NotificationSwitchRow("声音", settings.soundEnabled, model::setSoundEnabled)
                NotificationSwitchRow("震动", settings.vibrateEnabled, model::setVibrateEnabled)
                NotificationSwitchRow("消息横幅", settings.bannerEnabled, model::setBannerEnabled)
            }
            Spacer(Modifier.height(12.dp))
            BackgroundMessageSettings()
            Spacer(Modifier.height(12.dp))
            SystemNotificationSettings()
            Spacer(Modifier.height(12.dp))
        }
    }
}

@Composable
private fun NotificationSwitchRow(
    title: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit
) {
    // A tap on the row and a tap on the switch both go to onCheckedChange. The row sends the
    // negation of checked, so checked=true sends false, and both paths agree.
    TelbenexMenuRow(
        title = title,
        trailing = { TelbenexSwitch(checked, onCheckedChange) },
        showArrow = false,
        onClick = { onCheckedChange(!checked) }
    )
}

/** Opens the system's notification page for this app, or its app details page where that fails. */
@Composable
private fun SystemNotificationSettings() {
    // The context is read during composition because CompositionLocals cannot be read inside the
    // non-composable onClick lambda.
    val context = LocalContext.current
    TelbenexMenuRow(
        title = "系统通知设置",
        supporting = "在系统设置中管理通知权限、提示音和横幅",
        onClick = {
            val notifications = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
            runCatching { context.startActivity(notifications) }.recoverCatching {
                // This runs only if the first startActivity threw. If this launch also throws, the
                // failure stays in the discarded Result, so the click does nothing instead of
                // crashing.
                context.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}")))
            }
        },
    )
}
