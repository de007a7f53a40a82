/*
 * Shows a group's detail page by collecting the group, member, chat-settings, mute, message,
 * clearing and closed flows from GroupDetailViewModel and deriving the title and the user's
 * manager and owner roles from them. It passes State handles and callbacks to
 * GroupDetailScreenContent, whose returned lambda is called with the Scaffold padding. Three
 * dialogs (clear history, quit or dissolve, QR sheet) each hang on a remembered MutableState that
 * is handed to the content to open them and reset here to close them. Messages are shown and then
 * consumed, and a true closed flag calls onGroupClosed.
 */
package com.telbenex.im.feature.group

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import com.telbenex.im.core.di.AppContainer
import com.telbenex.im.feature.chat.ClearChatHistoryDialog
import com.telbenex.im.ui.components.TelbenexBackTopBar
import com.telbenex.im.ui.components.TelbenexConfirmDialog
import com.telbenex.im.ui.feedback.AppMessages

/**
 * The default view model comes from a factory built with groupId.
 */
@Composable
fun GroupDetailScreen(
    groupId: Long,
    fallbackTitle: String,
    onBack: () -> Unit,
    onOpenChat: (conversationId: Long, peerUid: Long, isGroup: Boolean, title: String) -> Unit,
    onOpenMember: (uid: Long) -> Unit,
    onInviteMembers: (groupId: Long) -> Unit,
    onRemoveMembers: (groupId: Long) -> Unit,
    onOpenMemberList: (groupId: Long) -> Unit,
    onOpenGroupManage: (groupId: Long) -> Unit,
    onSearchChat: (conversationId: Long, peerUid: Long, isGroup: Boolean, title: String) -> Unit,
    onEditGroupName: (groupId: Long) -> Unit,
    onEditGroupNotice: (groupId: Long) -> Unit,
    onChangeGroupAvatar: (groupId: Long) -> Unit,
    onGroupClosed: () -> Unit,
    viewModel: GroupDetailViewModel = viewModel(factory = GroupDetailViewModel.Factory(groupId))
) {
    RefreshGroupMemberStatuses(groupId = groupId)
    // Runs on every ON_RESUME, so group data is reloaded each time this screen's lifecycle
    // resumes, not only on first entry.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { viewModel.refresh() }

    // The content reads these through their State handles, inside the items that use them.
    val groupState = viewModel.group.collectAsState()
    val group by groupState
    val membersState = viewModel.members.collectAsState()
    val members by membersState
    val chatSettings = viewModel.chatSettings.collectAsState()
    val muteState = viewModel.muteState.collectAsState()
    val message by viewModel.message.collectAsState()
    val closed by viewModel.closed.collectAsState()
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Falls back in two steps: the loaded group name first, then fallbackTitle, then a fixed label
    // if fallbackTitle is blank. For example, with group still null and fallbackTitle "  ", the
    // fixed label is used.
    val title = group?.name ?: fallbackTitle.ifBlank { "群聊" }
    val myUid = AppContainer.sessionManager.uid
    // Both roles are recomputed on each recomposition, so they follow updates to members and
    // group.
    val isManager = isGroupManager(members, group, myUid)
    val isOwner = isGroupOwner(group, myUid)

    val clearingHistory by viewModel.clearingHistory.collectAsState()
    // A null target hides the clear-history dialog; any non-null value shows it and is later
    // passed to clearMessages.
    val clearHistoryTargetState = remember { mutableStateOf<String?>(null) }
    var clearHistoryTarget by clearHistoryTargetState
    val showQuitConfirmState = remember { mutableStateOf(false) }
    var showQuitConfirm by showQuitConfirmState
    val showQrSheetState = remember { mutableStateOf(false) }
    var showQrSheet by showQrSheetState

    // Keyed on message, so each new value restarts the effect; after showing it, consumeMessage is
    // called so the view model can drop it.
    LaunchedEffect(message) {
        message?.let {
            AppMessages.show(context, it)
            viewModel.consumeMessage()
        }
    }
    // Also fires on first composition if closed is already true.
    LaunchedEffect(closed) {
        if (closed) onGroupClosed()
    }

    // The top bar count is members.size, so it shows 0 until members load.
    Scaffold(
        topBar = {
            TelbenexBackTopBar(
                title = "群详情 (${members.size})",
                onBack = onBack
            )
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { padding ->
        GroupDetailScreenContent(
            members = membersState,
            isManager = isManager,
            onOpenMember = onOpenMember,
            onInviteMembers = onInviteMembers,
            groupId = groupId,
            onRemoveMembers = onRemoveMembers,
            onOpenMemberList = onOpenMemberList,
            title = title,
            onEditGroupName = onEditGroupName,
            onChangeGroupAvatar = onChangeGroupAvatar,
            onOpenGroupManage = onOpenGroupManage,
            group = groupState,
            onEditGroupNotice = onEditGroupNotice,
            scope = scope,
            onSearchChat = onSearchChat,
            chatSettings = chatSettings,
            muteState = muteState,
            viewModel = viewModel,
            isOwner = isOwner,
            showQr = showQrSheetState,
            clearRequestId = clearHistoryTargetState,
            confirmClose = showQuitConfirmState,
        )(padding)
    }

    // Clear history dialog
    clearHistoryTarget?.let { target ->
        ClearChatHistoryDialog(
            canClearEveryone = isManager,
            operating = clearingHistory,
            onDismiss = { clearHistoryTarget = null },
            onConfirm = { deleteRemote ->
                viewModel.clearMessages(deleteRemote, target) {
                    // The dialog closes only from this completion callback, so it stays open while
                    // clearingHistory drives its operating state.
                    clearHistoryTarget = null
                }
            }
        )
    }

    // Quit/dissolve confirmation
    if (showQuitConfirm) {
        // The owner gets the dissolve wording and action; every other member gets the quit
        // wording.
        val quitTitle = if (isOwner) "解散群聊" else "退出群聊"
        val quitMessage = if (isOwner) "确定解散该群聊吗？" else "确定退出该群聊吗？"
        val quitButton = if (isOwner) "解散" else "退出"
        // The dialog is hidden right after calling quitGroup or dissolveGroup, without waiting;
        // any result comes back through message or closed.
        TelbenexConfirmDialog(
            title = quitTitle,
            message = quitMessage,
            confirmText = quitButton,
            onDismiss = { showQuitConfirm = false },
            onConfirm = {
                if (isOwner) viewModel.dissolveGroup() else viewModel.quitGroup()
                showQuitConfirm = false
            },
            destructive = true
        )
    }

    // Group QR code sheet
    if (showQrSheet) {
        // The name is the derived title and the avatar may be null until the group loads.
        GroupQrBottomSheet(
            groupId = groupId,
            groupName = title,
            groupAvatar = group?.avatar,
            onDismiss = { showQrSheet = false }
        )
    }
}
