/*
 * Shows the background-receive setting as a switch row, with a status line and a note on battery
 * use. The status line comes from four sources: the stored settings, the controller status, the
 * socket connection and the login state, each collected as Compose state. The notification
 * permission is re-read whenever the screen resumes. Turning the switch off writes the repository
 * at once. Turning it on only opens an explanation dialog, and that dialog's confirm button calls
 * the enable request.
 */
package com.telbenex.im.feature.profile

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

import com.telbenex.im.core.di.AppContainer
import com.telbenex.im.core.notification.BackgroundMessageController
import com.telbenex.im.core.notification.BackgroundMessageStatus
import com.telbenex.im.data.repository.NotificationSettingsRepository
import com.telbenex.im.ui.components.TelbenexMenuRow
import com.telbenex.im.ui.components.TelbenexSwitch

@Composable
fun BackgroundMessageSettings() {
    val context = LocalContext.current
    val repository = AppContainer.notificationSettingsRepository
    val settings by repository.settings.collectAsState()
    val status by BackgroundMessageController.status.collectAsState()
    val connected by AppContainer.wsClient.connected.collectAsState()
    val loggedIn by AppContainer.sessionManager.loggedIn.collectAsState()
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // This is plain remembered state, not a collected flow, so it changes only at first
    // composition and in the resume observer below.
    var allowed by remember { mutableStateOf(BackgroundMessageController.notificationsAllowed(context)) }
    // Saveable state keeps the dialog open across configuration changes.
    var explanationVisible by rememberSaveable { mutableStateOf(false) }
    val requestEnable = rememberBackgroundMessageEnableRequest()

    // Re-check whether notifications are allowed each time the screen resumes.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                allowed = BackgroundMessageController.notificationsAllowed(context)
            }
        }
        lifecycle.addObserver(observer)
        // Removing the observer on dispose, or when the lifecycle owner changes, stops a stale
        // observer from writing to this state.
        onDispose { lifecycle.removeObserver(observer) }
    }

    // The first matching branch wins. For example, enabled, logged in, allowed, RUNNING but not
    // connected gives the reconnecting text. A disabled setting outranks every other case.
    val resultSummary = when {
        !settings.backgroundReceiveEnabled -> "关闭 · 开启后显示后台接收通知"
        !loggedIn -> "登录后启动后台接收"
        !allowed -> "通知权限或后台接收通知已关闭，点击去设置"
        status == BackgroundMessageStatus.RUNNING && connected -> "运行中 · 连接正常"
        status == BackgroundMessageStatus.RUNNING -> "运行中 · 连接断开，正在重连"
        status == BackgroundMessageStatus.STARTING -> "正在启动后台接收"
        status == BackgroundMessageStatus.FAILED -> "启动失败 · 可关闭后重新开启"
        else -> "已开启 · 返回应用后启动"
    }
    TelbenexMenuRow(
        title = "后台持续接收消息",
        supporting = resultSummary,
        trailing = {
            TelbenexSwitch(
                checked = settings.backgroundReceiveEnabled,
                onCheckedChange = { value -> setBackgroundReceive(repository, { explanationVisible = it }, value) }
            )
        },
        showArrow = false,
        onClick = {
            if (settings.backgroundReceiveEnabled && !allowed) {
                // When the feature is on but notifications are blocked, a tap sends the user to
                // the settings screen instead of turning the feature off.
                openBackgroundNotificationSettings(context)
            } else {
                setBackgroundReceive(repository, { explanationVisible = it }, !settings.backgroundReceiveEnabled)
            }
        }
    )
    Text(
        text = "开启后会显示持续通知，并尽量保持后台消息连接，可能增加耗电。建议允许自启动和后台运行；系统结束应用或强行停止后，仍可能无法及时接收消息。",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp)
    )

    // Dismissing the dialog leaves the stored setting unchanged, so the switch stays off.
    if (explanationVisible) {
        BackgroundMessageEnableDialog(
            onDismiss = { explanationVisible = false },
            onEnable = {
                explanationVisible = false
                requestEnable()
            }
        )
    }
}

/**
 * Only the disable path writes the repository here. Enabling just shows the explanation dialog,
 * and confirming it calls requestEnable.
 */
private fun setBackgroundReceive(
    repository: NotificationSettingsRepository,
    setExplanationVisible: (Boolean) -> Unit,
    enabled: Boolean
) {
    if (!enabled) {
        repository.setBackgroundReceiveEnabled(false)
        return
    }
    setExplanationVisible(true)
}
