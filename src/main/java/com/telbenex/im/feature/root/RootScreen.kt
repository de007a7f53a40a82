package com.telbenex.im.feature.root

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.material.icons.outlined.Contacts
import androidx.compose.material.icons.outlined.DynamicFeed
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.telbenex.im.core.friend.FriendRequestNoticeCenter
import com.telbenex.im.core.session.MomentsNoticeStore
import com.telbenex.im.feature.chat.ChatListScreen
import com.telbenex.im.feature.chat.ChatListViewModel
import com.telbenex.im.feature.contacts.ContactsScreen
import com.telbenex.im.feature.profile.ProfileScreen

/**
 * Main frame after login: chats, contacts and "me" as tabs, with moments as a bottom entry that
 * opens its own page. Every other destination is reached through the callbacks.
 */
@Composable
fun RootScreen(
    onOpenChat: (Long, Long, Boolean, String) -> Unit,
    onOpenSystemFriend: (Long) -> Unit,
    onAddFriend: () -> Unit,
    onNewFriends: () -> Unit,
    onMyGroups: () -> Unit,
    onCreateGroup: () -> Unit,
    onOpenFriendDetail: (Long) -> Unit,
    onOpenGroupChat: (Long, String) -> Unit,
    onOpenGroupDetail: (Long, String) -> Unit,
    onInviteToGroup: (Long) -> Unit,
    onOpenProfile: () -> Unit,
    onOpenNotificationSettings: () -> Unit,
    onOpenPrivacySettings: () -> Unit,
    onOpenGeneralSettings: () -> Unit,
    onOpenAbout: () -> Unit,
    onOpenFavorites: () -> Unit,
    onOpenRecentCalls: () -> Unit,
    onOpenChatFolders: () -> Unit,
    onGlobalSearch: () -> Unit,
    onOpenMoments: () -> Unit,
    onOpenMyMoments: () -> Unit,
    onScan: () -> Unit,
    onOpenStickers: () -> Unit,
) {
    // Saveable, so coming back from a chat room shows the tab that was left.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    var editing by rememberSaveable { mutableStateOf(false) }
    val chatModel: ChatListViewModel = viewModel()
    val chats by chatModel.uiState.collectAsState()
    // Muted conversations do not count towards the tab badge.
    val unread = chats.conversations.filterNot { it.mute }.sumOf { it.unread }
    val friendRequests by FriendRequestNoticeCenter.pendingCount.collectAsState()
    val momentsUnread by MomentsNoticeStore.hasUnread.collectAsState()
    Scaffold(
        contentWindowInsets = WindowInsets(0.dp),
        bottomBar = {
            // The chat list shows its own edit bar while editing.
            if (!(tab == 0 && editing)) {
                NavigationBar {
                    RootTab(tab == 0, "消息", Icons.AutoMirrored.Outlined.Chat, unread.takeIf { it > 0 }?.let { if (it > 99) "99+" else "$it" }) { tab = 0 }
                    RootTab(tab == 1, "通讯录", Icons.Outlined.Contacts, friendRequests.takeIf { it > 0 }?.toString()) { tab = 1 }
                    RootTab(false, "动态", Icons.Outlined.DynamicFeed, if (momentsUnread) "" else null, onOpenMoments)
                    RootTab(tab == 3, "我", Icons.Outlined.Person, null) { tab = 3 }
                }
            }
        },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            when (tab) {
                0 -> ChatListScreen(
                    onOpenChat = onOpenChat,
                    onOpenSystemNotify = onOpenSystemFriend,
                    onAddFriend = onAddFriend,
                    onCreateGroup = onCreateGroup,
                    onScan = onScan,
                    editing = editing,
                    onEditingChange = { editing = it },
                    onMore = onGlobalSearch,
                    onManageFolders = onOpenChatFolders,
                    unreadCount = unread,
                    model = chatModel,
                )
                1 -> ContactsScreen(
                    onAddFriend = onAddFriend,
                    onNewFriend = onNewFriends,
                    showBadge = friendRequests > 0,
                    onOpenSystemNotify = onOpenSystemFriend,
                    onGroups = onMyGroups,
                    onOpenFriendDetail = onOpenFriendDetail,
                    onOpenGroup = onOpenGroupChat,
                    onCreateGroup = onCreateGroup,
                    onMenuAction = onOpenChat,
                    onOpenGroupDetail = onOpenGroupDetail,
                    onInviteToGroup = onInviteToGroup,
                    onManageFolders = onOpenChatFolders,
                    onOpenGlobalSearch = onGlobalSearch,
                )
                else -> ProfileScreen(
                    onOpenProfileDetail = onOpenProfile,
                    onOpenNotificationSettings = onOpenNotificationSettings,
                    onOpenPrivacySettings = onOpenPrivacySettings,
                    onOpenGeneralSettings = onOpenGeneralSettings,
                    onOpenAbout = onOpenAbout,
                    onOpenSaved = onOpenFavorites,
                    onOpenRecentCalls = onOpenRecentCalls,
                    onManageFolders = onOpenChatFolders,
                    onOpenMyMoments = onOpenMyMoments,
                    // Logging out flips the session, and the app root then returns to the login page.
                    onLogout = {},
                )
            }
        }
    }
}

@Composable
private fun androidx.compose.foundation.layout.RowScope.RootTab(
    selected: Boolean,
    label: String,
    icon: ImageVector,
    badge: String?,
    onClick: () -> Unit,
) {
    NavigationBarItem(
        selected = selected,
        onClick = onClick,
        icon = {
            BadgedBox(badge = { if (badge != null) Badge { if (badge.isNotEmpty()) Text(badge) } }) {
                Icon(icon, contentDescription = label)
            }
        },
        label = { Text(label) },
    )
}
