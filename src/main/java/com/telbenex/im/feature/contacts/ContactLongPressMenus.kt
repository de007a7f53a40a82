/*
 * Shows a floating action menu for a long-pressed contact, which is either a friend or a group,
 * along with the dialogs that its actions open. When target is non-null, the menu is placed near
 * the pressed row's vertical position. Each action calls dismiss first, then either invokes a
 * navigation callback directly or runs suspend work through operate. Blocking, deleting,
 * dissolving and quitting only record the target and label in confirmation, which shows an alert
 * dialog whose confirm button runs the matching repository call. Folder assignment stores a
 * conversation id in folderConversation, which shows FolderAssignmentDialog until that dialog
 * closes. While busy is true, every menu action and dialog button is disabled.
 */
package com.telbenex.im.feature.contacts

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.material.icons.outlined.Block
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.telbenex.im.core.di.AppContainer
import com.telbenex.im.feature.chat.FloatingMenuItem
import com.telbenex.im.feature.chat.TelbenexFloatingMenu
import com.telbenex.im.feature.folders.ChatFoldersViewModel
import com.telbenex.im.feature.folders.FolderAssignmentDialog
import com.telbenex.im.ui.components.TelbenexAlertDialog

@Composable
fun ContactLongPressMenus(
    target: ContactMenuTarget?,
    dismiss: () -> Unit,
    busy: Boolean,
    myUid: Long,
    operate: (suspend () -> Unit) -> Unit,
    friendDetail: (Long) -> Unit,
    groupDetail: (Long, String) -> Unit,
    openChat: (Long, Long, Boolean, String) -> Unit,
    invite: (Long) -> Unit,
    manageFolders: () -> Unit
) {
    // This is kept in its own state rather than derived from target, so the dialog does not depend
    // on the menu that opened it. The label string is both the dialog title and the key matched in
    // the when block that performs the action.
    var confirmation by remember { mutableStateOf<Pair<ContactMenuTarget, String>?>(null) }
    // While this is null, no folder dialog is shown. It is set asynchronously once the
    // conversation id is known.
    var folderConversation by remember { mutableStateOf<Long?>(null) }
    val foldersVm: ChatFoldersViewModel = viewModel()
    if (target != null) {
        // Worked example: with an 800dp screen the upper bound is 480dp, so a press at 600dp
        // places the menu at 480dp. On a screen shorter than 332dp the bound collapses to 12dp,
        // pinning the menu to the top.
        val screenHeight = LocalConfiguration.current.screenHeightDp.dp
        // Keep the menu on screen: at least 12dp from the top, and room for the menu below.
        val top = with(LocalDensity.current) { target.topPx.toDp() }
            .coerceIn(12.dp, (screenHeight - 320.dp).coerceAtLeast(12.dp))
        TelbenexFloatingMenu(dismiss, top, 12.dp, 168.dp) {
            val detail = if (target.friend != null) "好友详情" else "群聊详情"
            ContactAction(detail, Icons.Outlined.Person, !busy) {
                dismiss()
                // friendDetail returns Unit, which is non-null, so the group branch runs only when
                // friend is null. If neither friend nor group is set, nothing is opened.
                target.friend?.let { f -> friendDetail(f.userId) }
                    ?: target.group?.let { g -> groupDetail(g.groupId, target.name) }
            }
            ContactAction("发消息", Icons.AutoMirrored.Outlined.Chat, !busy) {
                dismiss()
                // Getting or creating the conversation is suspend work, so it runs inside operate.
                // openChat receives the conversation id, the user or group id, a group flag, and
                // the display name.
                operate {
                    val cid = contactLongPressMenusConversation(target)
                    // checkNotNull throws if the target has neither a friend nor a group.
                    val id = target.friend?.userId
                        ?: checkNotNull(target.group).groupId
                    openChat(cid, id, target.group != null, target.name)
                }
            }
            ContactAction("加入文件夹", Icons.Outlined.Folder, !busy) {
                dismiss()
                operate {
                    // Assigning this state from inside operate is what causes the folder dialog
                    // below to appear.
                    folderConversation = contactLongPressMenusConversation(target)
                }
            }
            target.group?.let { group ->
                ContactAction("邀请成员", Icons.Outlined.PersonAdd, !busy) {
                    dismiss()
                    invite(group.groupId)
                }
            }
            HorizontalDivider(
                Modifier.padding(horizontal = 20.dp, vertical = 6.dp),
                color = MaterialTheme.colorScheme.outlineVariant
            )
            if (target.friend != null) {
                ContactAction("加入黑名单", Icons.Outlined.Block, !busy) {
                    dismiss()
                    confirmation = target to "加入黑名单"
                }
            }
            // Worked example: with myUid 42, a group whose ownerId is 42 gets the dissolve label
            // and any other owner gets the quit label. A target with no group also falls into the
            // quit label.
            val danger = if (target.friend != null) {
                "删除好友"
            } else {
                val group = target.group
                if (group?.ownerId == myUid) {
                    "解散群聊"
                } else {
                    "退出群聊"
                }
            }
            ContactAction(danger, Icons.Outlined.DeleteOutline, !busy, destructive = true) {
                dismiss()
                confirmation = target to danger
            }
        }
    }
    confirmation?.let { (item, action) ->
        TelbenexAlertDialog(
            onDismissRequest = { if (!busy) confirmation = null },
            title = { Text(action) },
            text = if (action == "解散群聊") {
                { Text("确定解散“${item.name}”吗？所有成员都将被移出该群。") }
            } else {
                { Text("确定对“${item.name}”执行${action}吗？") }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        operate {
                            // The else branch handles quitting. getOrThrow turns a failed result
                            // into an exception, which skips the reset below and leaves the dialog
                            // open.
                            when (action) {
                                "加入黑名单" -> AppContainer.contactRepository.blockFriend(checkNotNull(item.friend).userId).getOrThrow()
                                "删除好友" -> AppContainer.contactRepository.deleteFriend(checkNotNull(item.friend).userId).getOrThrow()
                                "解散群聊" -> AppContainer.groupRepository.dissolveGroup(checkNotNull(item.group).groupId).getOrThrow()
                                else -> AppContainer.groupRepository.quitGroup(checkNotNull(item.group).groupId).getOrThrow()
                            }
                            confirmation = null
                        }
                    },
                    enabled = !busy
                ) { Text(if (busy) "处理中…" else "确定", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = {
                TextButton({ confirmation = null }, enabled = !busy) { Text("取消") }
            },
            shape = RoundedCornerShape(20.dp),
            containerColor = MaterialTheme.colorScheme.surface,
            titleContentColor = MaterialTheme.colorScheme.onSurface,
            textContentColor = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
    folderConversation?.let { cid -> FolderAssignmentDialog(cid, foldersVm, manageFolders) { folderConversation = null } }
}

/**
 * A friend is preferred over a group. The returned id comes from the repository's ensure call,
 * which takes the contact's id, name and avatar.
 */
private suspend fun contactLongPressMenusConversation(target: ContactMenuTarget): Long = target.friend?.let { f ->
    AppContainer.chatRepository
        .ensurePrivateConversation(f.userId, target.name, f.avatar)
} ?: checkNotNull(target.group).let { g ->
    AppContainer.chatRepository.ensureGroupConversation(g.groupId, target.name, g.avatar)
}

/**
 * A thin adapter that reorders arguments for FloatingMenuItem and defaults destructive to false.
 */
@Composable
private fun ContactAction(
    text: String,
    icon: ImageVector,
    enabled: Boolean,
    destructive: Boolean = false,
    onClick: () -> Unit
) = FloatingMenuItem(icon, text, onClick, destructive, enabled)
