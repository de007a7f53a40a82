/*
 * Renders the privacy settings screen from the view model's state flow. Two search switches and a
 * presence switch send their new values to view model setters. Two navigation rows hand off to
 * callbacks supplied by the caller. Each switch is locked until its own group of settings has
 * loaded, and all switches are locked while a load or save is running. One-shot messages from the
 * state are shown to the user and then handed back to the view model.
 */
package com.telbenex.im.feature.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.compose.runtime.collectAsState

import com.telbenex.im.ui.components.TelbenexBackTopBar
import com.telbenex.im.ui.components.TelbenexMenuRow
import com.telbenex.im.ui.components.TelbenexSwitch
import com.telbenex.im.ui.feedback.AppMessages
import com.telbenex.im.ui.theme.telbenexIconBlue
import com.telbenex.im.ui.theme.telbenexIconPurple
import com.telbenex.im.ui.theme.telbenexIconRed
import com.telbenex.im.ui.theme.telbenexIconTeal

@Composable
fun PrivacySettingsScreen(onBack: () -> Unit, onBlackList: () -> Unit, onDeleteAccount: () -> Unit, viewModel: PrivacySettingsViewModel = viewModel()) {
    val state = viewModel.state.collectAsState()
    val context = LocalContext.current
    // The effect is keyed on the message, so it runs again whenever the message changes. After the
    // message is shown, consumeMessage is called. A null message does nothing.
    LaunchedEffect(state.value.message) { state.value.message?.let { AppMessages.show(context, it); viewModel.consumeMessage() } }
    // Refresh is disabled while either a load or a save is in progress, the same busy rule the
    // switches use.
    Scaffold(topBar = { TelbenexBackTopBar("隐私设置", onBack, actions = { TextButton(onClick = viewModel::refresh, enabled = !state.value.loading && !state.value.saving) { Text("刷新") } }) }) { padding ->
        Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).padding(padding)) {
            Spacer(Modifier.height(12.dp))
            // Both search switches depend on settingsLoaded, while the presence switch depends on
            // presenceLoaded. This means one group can become editable while the other is still
            // unloaded.
            PrivacySwitchRow("允许手机号搜索", Icons.Default.PhoneAndroid, telbenexIconTeal, state.value.allowPhoneSearch, state.value.settingsLoaded && !state.value.loading && !state.value.saving, viewModel::setAllowPhoneSearch)
            PrivacySwitchRow("允许 ID 搜索", Icons.Default.Badge, telbenexIconBlue, state.value.allowIdSearch, state.value.settingsLoaded && !state.value.loading && !state.value.saving, viewModel::setAllowIdSearch)
            Spacer(Modifier.height(12.dp))
            PrivacySwitchRow("向好友显示在线与最后上线时间", Icons.Default.PhoneAndroid, telbenexIconPurple, state.value.presenceVisible, state.value.presenceLoaded && !state.value.loading && !state.value.saving, viewModel::setPresenceVisible)
            Spacer(Modifier.height(12.dp))
            PrivacyArrowRow("黑名单", "管理已拉黑联系人", Icons.Default.Block, telbenexIconPurple, onBlackList)
            Spacer(Modifier.height(12.dp))
            PrivacyArrowRow("注销账号", "删除账号与登录状态", Icons.Default.DeleteForever, telbenexIconRed, onDeleteAccount)
        }
    }
}

/**
 * Tapping anywhere on the row also toggles the switch by passing the inverted checked value. The
 * explicit enabled check stops a row tap from changing a setting that the disabled switch would
 * reject.
 */
@Composable private fun PrivacySwitchRow(title: String, icon: ImageVector, tint: Color, checked: Boolean, enabled: Boolean, onCheckedChange: (Boolean) -> Unit) {
    TelbenexMenuRow(title, icon = icon, iconTint = tint, trailing = { TelbenexSwitch(checked, onCheckedChange, enabled = enabled) }, showArrow = false, onClick = { if (enabled) onCheckedChange(!checked) })
}

/**
 * Navigation row with a subtitle. It keeps TelbenexMenuRow's default arrow setting, unlike the
 * switch rows, which set showArrow to false.
 */
@Composable private fun PrivacyArrowRow(title: String, subtitle: String, icon: ImageVector, tint: Color, onClick: () -> Unit) {
    TelbenexMenuRow(title, icon = icon, iconTint = tint, supporting = subtitle, onClick = onClick)
}
