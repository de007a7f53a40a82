package com.telbenex.im.feature.group

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.outlined.ManageAccounts
import androidx.compose.material.icons.outlined.Photo
import androidx.compose.material.icons.outlined.QrCode
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.telbenex.im.domain.model.GroupMember
import com.telbenex.im.ui.components.AccountStatusTag
import com.telbenex.im.ui.components.TelbenexAvatar
import com.telbenex.im.ui.components.TelbenexMenuRow
import com.telbenex.im.ui.components.TelbenexSwitch
import com.telbenex.im.ui.components.WeChatCell
import com.telbenex.im.ui.theme.telbenexIconBlue
import com.telbenex.im.ui.theme.telbenexIconOrange
import com.telbenex.im.ui.theme.telbenexIconTeal

/** Gap between sections of the group pages; a divider height draws a thin line instead. */
@Composable
internal fun GroupSectionSpacer(height: Dp = 8.dp, dividerHeight: Dp? = null) {
    if (dividerHeight != null) HorizontalDivider(thickness = dividerHeight, color = MaterialTheme.colorScheme.outlineVariant)
    else Spacer(Modifier.fillMaxWidth().height(height))
}

@Composable
internal fun GroupWeChatCell(title: String, value: String? = null, onClick: () -> Unit) {
    if (value == null) WeChatCell(title, onClick = onClick)
    else TelbenexMenuRow(title, supporting = value, onClick = onClick)
}

/** Member avatars in rows of five, followed by the invite and (for managers) remove cells. */
@Composable
internal fun GroupMemberGrid(
    members: List<GroupMember>,
    isManager: Boolean,
    onOpenMember: (GroupMember) -> Unit,
    onInviteMembers: () -> Unit,
    onRemoveMembers: () -> Unit,
) {
    // The page shows at most two rows; the member list page has everyone.
    val cells = sortedGroupMembers(members).take(if (isManager) 8 else 9).map { GroupMemberGridItem.Member(it) } +
        GroupMemberGridItem.Add + if (isManager) listOf(GroupMemberGridItem.Remove) else emptyList()
    Column(Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface).padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        cells.chunked(5).forEach { row ->
            Row(Modifier.fillMaxWidth()) {
                row.forEach { cell ->
                    when (cell) {
                        is GroupMemberGridItem.Member -> GridCell(cell.member.displayName(), { onOpenMember(cell.member) }) {
                            TelbenexAvatar(cell.member.avatar, Modifier.size(48.dp), title = cell.member.displayName())
                        }
                        GroupMemberGridItem.Add -> GridCell("邀请", onInviteMembers) { GridIcon(Icons.Filled.Add, "邀请") }
                        GroupMemberGridItem.Remove -> GridCell("移除", onRemoveMembers) { GridIcon(Icons.Filled.Remove, "移除") }
                    }
                }
                repeat(5 - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

@Composable
private fun RowScope.GridCell(label: String, onClick: () -> Unit, icon: @Composable () -> Unit) {
    Column(Modifier.weight(1f).clickable(onClick = onClick), horizontalAlignment = Alignment.CenterHorizontally) {
        icon()
        Text(label, style = MaterialTheme.typography.labelSmall, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 4.dp))
    }
}

@Composable
private fun GridIcon(icon: androidx.compose.ui.graphics.vector.ImageVector, label: String) {
    Box(
        Modifier.size(48.dp).border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(8.dp)),
        contentAlignment = Alignment.Center,
    ) { Icon(icon, contentDescription = label, tint = MaterialTheme.colorScheme.onSurfaceVariant) }
}

/** A null click leaves the name read-only. */
@Composable
internal fun GroupNameCell(title: String, isManager: Boolean, onClick: (() -> Unit)?) {
    TelbenexMenuRow("群聊名称", supporting = title, showArrow = isManager, onClick = onClick ?: {})
}

@Composable
internal fun GroupNoticeCell(notice: String, isManager: Boolean, onClick: () -> Unit) {
    TelbenexMenuRow("群公告", supporting = notice.ifBlank { if (isManager) "未设置，点击编辑" else "未设置" }, onClick = onClick)
}

/** Group QR for everyone; avatar and management for managers. */
@Composable
internal fun GroupToolRow(isManager: Boolean, onGroupQr: () -> Unit, onChangeGroupAvatar: () -> Unit, onOpenGroupManage: () -> Unit) {
    Column {
        TelbenexMenuRow("群二维码", icon = Icons.Outlined.QrCode, iconTint = telbenexIconTeal, onClick = onGroupQr)
        if (isManager) TelbenexMenuRow("修改群头像", icon = Icons.Outlined.Photo, iconTint = telbenexIconOrange, onClick = onChangeGroupAvatar)
        if (isManager) TelbenexMenuRow("群管理", icon = Icons.Outlined.ManageAccounts, iconTint = telbenexIconBlue, onClick = onOpenGroupManage)
    }
}

/** Pin and mute are this account's own; "mute all" is shown to managers only. */
@Composable
internal fun GroupChatSettingsCard(
    pinned: Boolean,
    muted: Boolean,
    muteAll: Boolean,
    isManager: Boolean,
    onPinnedChange: (Boolean) -> Unit,
    onMutedChange: (Boolean) -> Unit,
    onMuteAllChange: (Boolean) -> Unit,
) {
    Column {
        SwitchRow("置顶聊天", pinned, onPinnedChange)
        SwitchRow("消息免打扰", muted, onMutedChange)
        if (isManager) SwitchRow("全员禁言", muteAll, onMuteAllChange)
    }
}

@Composable
private fun SwitchRow(title: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    TelbenexMenuRow(title, showArrow = false, trailing = { TelbenexSwitch(checked = checked, onCheckedChange = onChange) }, onClick = { onChange(!checked) })
}

@Composable
internal fun GroupQuitButton(isOwner: Boolean, onClick: () -> Unit) {
    Text(
        if (isOwner) "解散群聊" else "退出群聊",
        color = Color(0xFFE53935),
        textAlign = TextAlign.Center,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp)
            .background(MaterialTheme.colorScheme.surface)
            .clickable(onClick = onClick)
            .padding(vertical = 14.dp),
    )
}

@Composable
internal fun GroupMemberRow(member: GroupMember, onClick: () -> Unit) {
    GroupManagementMemberRow(member, onClick) {}
}

/** A member with avatar, name, role and account status; trailing holds the row's actions. */
@Composable
internal fun GroupManagementMemberRow(
    member: GroupMember,
    onClick: () -> Unit = {},
    trailing: @Composable RowScope.() -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface).clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TelbenexAvatar(member.avatar, Modifier.size(40.dp), title = member.displayName())
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(member.displayName(), style = MaterialTheme.typography.bodyLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
                AccountStatusTag(member.accountStatusLabel)
            }
            Text(groupMemberRoleText(member), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        trailing()
    }
}
