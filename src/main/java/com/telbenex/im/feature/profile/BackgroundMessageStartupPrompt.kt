/*
 * Shows a dialog suggesting the user turn on background messages, but only while logged in,
 * background messaging is off, userId is positive, the prompt has not been dismissed for this
 * userId, and the screen is resumed. It appears 600 ms after those conditions hold, and either
 * button marks it dismissed; the enable button also calls onEnable.
 */
package com.telbenex.im.feature.profile

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState
import com.telbenex.im.ui.components.TelbenexAlertDialog
import kotlinx.coroutines.delay

@Composable
fun BackgroundMessageStartupPrompt(
    isLoggedIn: Boolean,
    isBackgroundEnabled: Boolean,
    userId: Long,
    onEnable: () -> Unit,
) {
    // Keyed on userId and saveable, so a dismissal survives recreation but resets when a different
    // userId arrives.
    var dismissed by rememberSaveable(userId) { mutableStateOf(false) }
    var visible by remember { mutableStateOf(false) }
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycleState by lifecycleOwner.lifecycle.currentStateAsState()
    // Leaving RESUMED, for example when the app goes to the background, makes this false and hides
    // the dialog; returning restarts the delay.
    val canShow = isLoggedIn &&
        !isBackgroundEnabled &&
        userId > 0L &&
        !dismissed &&
        lifecycleState == Lifecycle.State.RESUMED

    // Show the prompt only after a short delay once it becomes eligible.
    LaunchedEffect(canShow, userId) {
        // Resetting first means any change of canShow or userId hides the dialog until a fresh 600
        // ms delay finishes; if canShow turns false mid-delay, the effect is cancelled before
        // visible is set.
        visible = false
        if (canShow) {
            delay(600)
            visible = true
        }
    }
    if (canShow && visible) {
        BackgroundMessageEnableDialog(
            onDismiss = { dismissed = true },
            onEnable = {
                dismissed = true
                onEnable()
            },
        )
    }
}

@Composable
fun BackgroundMessageEnableDialog(
    onDismiss: () -> Unit,
    onEnable: () -> Unit,
) {
    TelbenexAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onEnable) { Text("开启后台消息") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("稍后") }
        },
        title = { Text("尝试开启后台在线") },
        text = {
            Text(
                "设置中的后台消息开关默认关闭。建议登录后开启并加入电池优化白名单，让 Telbenex 尝试保持 WebSocket 在线以接收消息。\n" +
                    "部分国产 ROM 散热或禁止后台时，连接会暂停；重新回到应用仍可收消息，开关不会改变。",
            )
        },
    )
}
