/*
 * Renders the account tab: a tappable header built from ProfileUiState, two groups of menu rows
 * that each forward to a caller-supplied navigation callback, and a destructive logout button.
 * ProfileScreen collects the view model's state, shows any pending one-shot message through
 * AppMessages and then clears it, and hands the same state to ProfileHeader. Navigation is left
 * entirely to the caller. The view model's only jobs here are to supply state, clear shown
 * messages and log out.
 */
package com.telbenex.im.feature.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.DynamicFeed
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.compose.runtime.collectAsState
import com.telbenex.im.ui.components.TelbenexAvatar
import com.telbenex.im.ui.components.TelbenexMenuRow
import com.telbenex.im.ui.components.TelbenexPrimaryButton
import com.telbenex.im.ui.feedback.AppMessages
import com.telbenex.im.ui.theme.telbenexIconAmber
import com.telbenex.im.ui.theme.telbenexIconBlue
import com.telbenex.im.ui.theme.telbenexIconOrange
import com.telbenex.im.ui.theme.telbenexIconPurple
import com.telbenex.im.ui.theme.telbenexIconSlate
import com.telbenex.im.ui.theme.telbenexIconTeal

/**
 * Every menu action is a plain callback, so the caller decides where each row leads. The view
 * model defaults to the one scoped by viewModel() to the current owner, unless a test or preview
 * passes its own.
 */
@Composable
fun ProfileScreen(
    onOpenProfileDetail: () -> Unit,
    onOpenNotificationSettings: () -> Unit,
    onOpenPrivacySettings: () -> Unit,
    onOpenGeneralSettings: () -> Unit,
    onOpenAbout: () -> Unit,
    onOpenSaved: () -> Unit,
    onOpenRecentCalls: () -> Unit,
    onManageFolders: () -> Unit,
    onOpenMyMoments: () -> Unit,
    onLogout: () -> Unit,
    viewModel: ProfileViewModel = viewModel(),
) {
    val state by viewModel.state.collectAsState()
    // The context is read during composition because the LaunchedEffect block below is not
    // composable and cannot read LocalContext itself.
    val messageContext = LocalContext.current
    // The effect restarts whenever state.message changes. Clearing the message after showing it
    // sets the key back to null, so a later message equal to the previous one still counts as a
    // change and is shown again. A null message returns at once.
    LaunchedEffect(state.message) {
        val message = state.message ?: return@LaunchedEffect
        AppMessages.show(messageContext, message)
        viewModel.consumeMessage()
    }
    // The top bar slot is empty, so the padding passed in holds only the insets Scaffold itself
    // applies.
    Scaffold(topBar = { }) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background)
                .verticalScroll(rememberScrollState())
                .padding(padding),
        ) {
            // The header and the first menu row both open the same profile detail callback.
            ProfileHeader(state = state, modifier = Modifier.clickable { onOpenProfileDetail() })
            Spacer(Modifier.height(10.dp))
            TelbenexMenuRow("个人资料", iconTint = telbenexIconBlue, icon = Icons.Default.Badge, onClick = onOpenProfileDetail)
            TelbenexMenuRow("我的动态", iconTint = telbenexIconOrange, icon = Icons.Default.DynamicFeed, onClick = onOpenMyMoments)
            TelbenexMenuRow("我的收藏", iconTint = telbenexIconBlue, icon = Icons.Default.Bookmark, onClick = onOpenSaved)
            TelbenexMenuRow("最近通话", iconTint = telbenexIconTeal, icon = Icons.Default.Call, onClick = onOpenRecentCalls)
            TelbenexMenuRow("聊天文件夹", iconTint = telbenexIconPurple, icon = Icons.Default.Folder, onClick = onManageFolders)
            Spacer(Modifier.height(10.dp))
            TelbenexMenuRow("消息通知", iconTint = telbenexIconAmber, icon = Icons.Default.Notifications, onClick = onOpenNotificationSettings)
            TelbenexMenuRow("隐私设置", iconTint = telbenexIconPurple, icon = Icons.Default.Lock, onClick = onOpenPrivacySettings)
            TelbenexMenuRow("通用设置", iconTint = telbenexIconTeal, icon = Icons.Default.Tune, onClick = onOpenGeneralSettings)
            TelbenexMenuRow("关于 兔工通", iconTint = telbenexIconSlate, icon = Icons.Default.Info, onClick = onOpenAbout)
            Spacer(Modifier.height(28.dp))
            // logout() is called before onLogout(), so the view model is told first and the
            // caller's navigation runs right after logout() returns.
            TelbenexPrimaryButton("退出登录", leadingIcon = Icons.AutoMirrored.Filled.Logout, modifier = Modifier.padding(horizontal = 18.dp), destructive = true, onClick = {
                viewModel.logout()
                onLogout()
            })
            Spacer(Modifier.height(32.dp))
        }
    }
}

/**
 * The caller's modifier comes first in the chain, so its clickable covers the whole padded,
 * full-width row rather than only the inner content.
 */
@Composable
private fun ProfileHeader(state: ProfileUiState, modifier: Modifier = Modifier) {
    Row(
        modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface).padding(horizontal = 16.dp, vertical = 22.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(15.dp),
    ) {
        // A blank nickname, including one that is only whitespace, falls back to the username for
        // the avatar title. For example, nickname "  " with username "alice" gives "alice".
        TelbenexAvatar(avatarUrl = state.avatar, title = state.nickname.ifBlank { state.username }, modifier = Modifier.size(68.dp))
        // weight(1f) gives the text column all width left after the avatar and arrow. This keeps
        // the arrow at the end and lets long names ellipsize on one line.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(
                text = state.nickname.ifBlank { "未设置昵称" },
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.onSurface,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The ID line shows the username, or the numeric uid when the username is blank. For
            // example, username "" and uid 42 gives "ID：42".
            Text(
                text = "ID：${state.username.ifBlank { state.uid.toString() }}",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
