/*
 * Shows a group's members in an indexed list and lets the viewer change admin roles, mute or
 * remove members, depending on the viewer's own rank. The screen works out that rank from the
 * group's owner id and the viewer's own member row, then passes flags down to the header and to
 * each row. Row buttons never call the view model directly: they store a MemberAction, and a
 * confirm dialog turns it into a view model call. Results come back as a message in the view model
 * state, which is shown once and then consumed.
 */
package com.telbenex.im.feature.group

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.telbenex.im.core.di.AppContainer
import com.telbenex.im.domain.model.GroupMember
import com.telbenex.im.ui.components.IndexedContactList
import com.telbenex.im.ui.components.TelbenexBackTopBar
import com.telbenex.im.ui.components.TelbenexConfirmDialog
import com.telbenex.im.ui.feedback.AppMessages
import com.telbenex.im.ui.theme.telegramBlue

/**
 * Only the tab value "admins" selects admin settings; any other value, including the default,
 * gives member management. The view model is created through a factory built from groupId.
 */
@Composable
fun GroupMemberManageScreen(
    groupId: Long,
    tab: String = "members",
    onBack: () -> Unit,
    onOpenMember: (Long) -> Unit,
    model: GroupMemberManageViewModel = viewModel(factory = GroupMemberManageViewModel.Factory(groupId))
) {
    RefreshGroupMemberStatuses(groupId)

    val state by model.state.collectAsState()
    val group by model.group.collectAsState()
    val members by model.members.collectAsState()
    val context = LocalContext.current
    val myUid = AppContainer.sessionManager.uid
    // Member roles: 2 = owner, 1 = admin
    val myRole = members.firstOrNull { it.userId == myUid }?.role ?: 0
    // Ownership holds if either the group record names this user or their member row has role 2.
    // It can therefore be known before the group loads, as long as the members list has arrived. A
    // viewer missing from the list gets role 0 and no rights.
    val isOwner = group?.ownerId == myUid || myRole == 2
    // isManager is also true for owners, so any check that separates the two must test isOwner
    // first.
    val isManager = isOwner || myRole == 1
    val isAdminSettings = tab == "admins"
    // Null means no dialog is shown. A non-null value both opens the dialog and fixes which action
    // its confirm button will run.
    val pendingAction = remember { mutableStateOf<MemberAction?>(null) }

    // The effect is keyed on the message, so it runs only when the message changes and returns at
    // once when it is null. Consuming the message resets the key to null, so a later message with
    // the same text still triggers the effect again.
    LaunchedEffect(state.message) {
        val message = state.message ?: return@LaunchedEffect
        AppMessages.show(context, message)
        model.consumeMessage()
    }

    Scaffold(
        topBar = { TelbenexBackTopBar(if (isAdminSettings) "管理员设置" else "成员管理", onBack) },
        containerColor = MaterialTheme.colorScheme.background
    ) { padding ->
        IndexedContactList(
            items = members,
            nameSelector = { member -> member.displayName() },
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            emptyText = "暂无成员",
            header = {
                MemberManageHeader(
                    memberCount = members.size,
                    isOwner = isOwner,
                    isManager = isManager,
                    isAdminSettings = isAdminSettings
                )
            }
        ) { member, _ ->
            MemberManageBlock(
                member = member,
                myUid = myUid,
                isOwner = isOwner,
                isManager = isManager,
                isAdminSettings = isAdminSettings,
                operating = state.operating,
                onOpenMember = onOpenMember,
                onAction = { pendingAction.value = it }
            )
        }
    }

    // The title, message and button label are all chosen from the same pending action. SetAdmin
    // and Mute each have two wordings, picked by their boolean flag.
    pendingAction.value?.let { action ->
        val title = when (action) {
            is MemberAction.SetAdmin -> if (action.admin) "设置管理员" else "取消管理员"
            is MemberAction.Kick -> "移出群聊"
            is MemberAction.Mute -> if (action.muted) "禁言" else "解除禁言"
        }
        val message = when (action) {
            is MemberAction.SetAdmin -> {
                if (action.admin) {
                    "确定将 ${action.member.displayName()} 设置为管理员吗？"
                } else {
                    "确定取消 ${action.member.displayName()} 的管理员权限吗？"
                }
            }
            is MemberAction.Kick -> "确定将 ${action.member.displayName()} 移出群聊吗？"
            is MemberAction.Mute -> {
                if (action.muted) {
                    "确定将 ${action.member.displayName()} 禁言 1 天吗？"
                } else {
                    "确定解除 ${action.member.displayName()} 的禁言吗？"
                }
            }
        }
        val confirmText = when (action) {
            is MemberAction.SetAdmin -> if (action.admin) "设置" else "取消"
            is MemberAction.Kick -> "移出"
            is MemberAction.Mute -> if (action.muted) "禁言" else "解除"
        }
        // Both callbacks clear pendingAction, which closes the dialog. Confirm dispatches to the
        // view model first. Only a kick is shown as destructive.
        TelbenexConfirmDialog(
            title = title,
            message = message,
            onDismiss = { pendingAction.value = null },
            onConfirm = {
                when (action) {
                    is MemberAction.SetAdmin -> model.setAdmin(action.member.userId, action.admin)
                    is MemberAction.Kick -> model.kick(action.member.userId)
                    is MemberAction.Mute -> model.setMuted(action.member.userId, action.muted)
                }
                pendingAction.value = null
            },
            confirmText = confirmText,
            destructive = action is MemberAction.Kick
        )
    }
}

@Composable
private fun MemberManageHeader(memberCount: Int, isOwner: Boolean, isManager: Boolean, isAdminSettings: Boolean) {
    // Spacers above and below the surface-coloured row keep it apart from the list.
    Column(modifier = Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.background)) {
        Spacer(Modifier.height(10.dp))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surface)
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.Default.Info, contentDescription = null, modifier = Modifier.size(20.dp), tint = telegramBlue)
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = if (isAdminSettings) "设置群管理员" else "共 $memberCount 位成员",
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyMedium
                )
                Spacer(Modifier.height(3.dp))
                Text(
                    text = when {
                        // Branch order matters. Admin settings are checked before rank, and the
                        // owner is checked before the manager, because isManager is also true for
                        // owners.
                        isAdminSettings && isOwner -> "群主可以设置或取消管理员"
                        isAdminSettings -> "只有群主可以设置管理员"
                        isOwner -> "可查看成员、处理禁言或移出成员"
                        isManager -> "管理员可管理普通成员"
                        else -> "当前账号只能查看成员"
                    },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        Spacer(Modifier.height(10.dp))
    }
}

@Composable
private fun MemberManageBlock(
    member: GroupMember,
    myUid: Long,
    isOwner: Boolean,
    isManager: Boolean,
    isAdminSettings: Boolean,
    operating: Boolean,
    onOpenMember: (Long) -> Unit,
    onAction: (MemberAction) -> Unit
) {
    // The admin button and the mute/remove buttons can never appear together, since one needs
    // isAdminSettings and the other needs its negation. No buttons are ever shown on the viewer's
    // own row or on a role 2 row. Example: an admin (role 1, not owner) sees mute and remove on a
    // role 0 member. On another admin's row, targetIsAdmin is true and isOwner is false, so
    // canAdjustMember is false and that row has no buttons.
    val isSelf = member.userId == myUid
    val targetIsAdmin = member.role == 1
    val canSetAdmin = isOwner && !isSelf && member.role != 2 && isAdminSettings
    val canAdjustMember = isManager && !isSelf && member.role != 2 && (isOwner || !targetIsAdmin) && !isAdminSettings
    GroupManagementMemberRow(
        member = member,
        onClick = { onOpenMember(member.userId) },
        trailing = {
            if (canSetAdmin) {
                // The action carries the flipped role, so confirming sets admin on a plain member
                // and removes it from an admin. All buttons are disabled while an operation is in
                // progress.
                TextButton(onClick = { onAction(MemberAction.SetAdmin(member, !targetIsAdmin)) }, enabled = !operating) {
                    Text(if (targetIsAdmin) "取消管理员" else "设为管理员")
                }
            }
            if (canAdjustMember) {
                // Mutes a member who can speak and unmutes one who cannot, like the admin button.
                val muted = (member.muteUntil ?: 0L) > System.currentTimeMillis()
                // A null muteUntil counts as 0, meaning not muted. The comparison with the current
                // time in milliseconds happens when this row is composed, so the label changes
                // only when the row recomposes.
                TextButton(onClick = { onAction(MemberAction.Mute(member, !muted)) }, enabled = !operating) {
                    Text(if (muted) "解除禁言" else "禁言")
                }
                TextButton(onClick = { onAction(MemberAction.Kick(member)) }, enabled = !operating) {
                    Text("移出", color = MaterialTheme.colorScheme.error)
                }
            }
        }
    )
}
