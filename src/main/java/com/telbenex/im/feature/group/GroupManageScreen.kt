/*
 * Builds a group management menu whose rows depend on the current user's role in the group, read
 * from the group and members state of GroupDetailViewModel. The signed-in uid from
 * AppContainer.sessionManager is matched against the member list to derive owner and manager
 * flags, and these flags decide which rows appear. Most rows only forward to a navigation callback
 * supplied by the caller. The dissolve row instead opens a confirmation dialog, which then calls
 * model.dissolveGroup(). Messages from the model are shown and handed back to it, and once the
 * model reports the group closed the caller's onGroupClosed runs.
 */
package com.telbenex.im.feature.group

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material.icons.filled.GroupAdd
import androidx.compose.material.icons.filled.ManageAccounts
import androidx.compose.material.icons.filled.PersonRemove
import androidx.compose.material.icons.filled.PublishedWithChanges
import androidx.compose.material.icons.filled.WarningAmber
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.telbenex.im.core.di.AppContainer
import com.telbenex.im.ui.components.TelbenexBackTopBar
import com.telbenex.im.ui.components.TelbenexConfirmDialog
import com.telbenex.im.ui.components.TelbenexMenuRow
import com.telbenex.im.ui.feedback.AppMessages
import com.telbenex.im.ui.theme.telbenexIconBlue
import com.telbenex.im.ui.theme.telbenexIconOrange
import com.telbenex.im.ui.theme.telbenexIconPurple
import com.telbenex.im.ui.theme.telbenexIconRed
import com.telbenex.im.ui.theme.telbenexIconTeal

@Composable
fun GroupManageScreen(
    groupId: Long,
    onBack: () -> Unit,
    onTransferOwner: () -> Unit,
    onManageMembers: () -> Unit,
    onManageAdmins: () -> Unit,
    onInviteMembers: () -> Unit,
    onRemoveMembers: () -> Unit,
    onOpenMember: (Long) -> Unit,
    onGroupClosed: () -> Unit,
    model: GroupDetailViewModel = viewModel(factory = GroupDetailViewModel.Factory(groupId))
) {
    RefreshGroupMemberStatuses(groupId)
    val group by model.group.collectAsState()
    val members by model.members.collectAsState()
    val message by model.message.collectAsState()
    val closed by model.closed.collectAsState()
    val context = LocalContext.current
    val uid = AppContainer.sessionManager.uid
    // Null when the uid is not in the current member list, for example before members have loaded,
    // which makes role 0.
    val membership = members.firstOrNull { it.userId == uid }
    // Member role: 2 = owner, 1 = admin
    val role = membership?.role ?: 0
    // Either source alone makes the user owner: the group record checked by isGroupOwner, or a
    // member entry with role 2.
    val isOwner = isGroupOwner(group, uid) || role == 2
    // Owners count as managers, so an owner sees both the manager rows and the owner rows, while
    // role 1 alone shows only the manager rows.
    val isManager = isOwner || role == 1
    var confirmDissolve by remember { mutableStateOf(false) }
    // Keyed on message, so it reruns whenever a new message value arrives; consumeMessage is
    // called right after the message is shown.
    LaunchedEffect(message) { message?.let { AppMessages.show(context, it); model.consumeMessage() } }
    // Reruns when closed changes, and calls onGroupClosed each time it becomes true, for example
    // after dissolveGroup succeeds.
    LaunchedEffect(closed) { if (closed) onGroupClosed() }
    Scaffold(topBar = { TelbenexBackTopBar("群管理", onBack) }, containerColor = MaterialTheme.colorScheme.background) { padding ->
        Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).padding(padding)) {
            Spacer(Modifier.height(12.dp))
            // Shown to every user, including one with role 0.
            TelbenexMenuRow("邀请成员", icon = Icons.Default.GroupAdd, iconTint = telbenexIconTeal, supporting = "从通讯录选择好友加入群聊", onClick = onInviteMembers)
            if (isManager) {
                TelbenexMenuRow("成员管理", icon = Icons.Default.ManageAccounts, iconTint = telbenexIconBlue, supporting = "查看成员、禁言、解除禁言或移出成员", onClick = onManageMembers)
                TelbenexMenuRow("批量移除成员", icon = Icons.Default.PersonRemove, iconTint = telbenexIconOrange, supporting = "一次选择多个成员移出群聊", onClick = onRemoveMembers)
            }
            if (isOwner) {
                GroupSectionSpacer()
                TelbenexMenuRow("管理员设置", icon = Icons.Default.AdminPanelSettings, iconTint = telbenexIconPurple, supporting = "设置或取消群管理员", onClick = onManageAdmins)
                TelbenexMenuRow("群主转让", icon = Icons.Default.PublishedWithChanges, iconTint = telbenexIconBlue, supporting = "将群主身份转让给其他成员", onClick = onTransferOwner)
                GroupSectionSpacer()
                TelbenexMenuRow("解散群聊", icon = Icons.Default.WarningAmber, contentColor = Color(0xFFE53935), iconTint = telbenexIconRed, supporting = "解散后所有成员将退出该群", onClick = { confirmDissolve = true }, showArrow = false)
            }
        }
    }
    // Drawn after the Scaffold so it appears over the menu. Only the dissolve row sets this flag,
    // and both dismiss and confirm clear it.
    if (confirmDissolve) {
        TelbenexConfirmDialog(
            title = "解散群聊",
            message = "确定解散该群聊吗？此操作不可恢复。",
            onDismiss = { confirmDissolve = false },
            onConfirm = { confirmDissolve = false; model.dissolveGroup() },
            confirmText = "解散",
            destructive = true
        )
    }
}
