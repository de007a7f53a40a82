/*
 * Maps each user action on the root screen to a navigation call on the held NavHostController.
 * Each callback given to RootScreen either navigates to a fixed route string or builds a route
 * with a Routes helper from the action's arguments. The class keeps no state besides the
 * controller, and invoke serves as the composable content of a navigation destination.
 */
package com.telbenex.im.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.telbenex.im.core.conversation.ConvIdUtil
import com.telbenex.im.core.di.AppContainer
import com.telbenex.im.feature.root.RootScreen

/**
 * 主页面：[RootScreen] + 所有一级二级跳转。
 */
class TelbenexAppRootDestination(private val navController: NavHostController) {

    /**
     * Declared as operator so an instance can be called like a function, as destination(scope,
     * entry), from a composable block; each navigate pushes the target onto the controller's back
     * stack.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Group chats and favorites both reuse the chat room route. A group passes
        // ConvIdUtil.groupConvId(groupId) as the conversation id, groupId as the peer and true for
        // group. Favorites computes the conversation id as 100_000_001 times the session uid, so
        // uid 7 gives 700000007, with the user's own uid as peer and false for group. That uid is
        // read when the action fires, not when the screen is composed.
        com.telbenex.im.feature.root.RootScreen(
            onOpenChat = { cid, pid, group, name ->
                navController.navigate(Routes.chatRoom(cid, pid, group, name))
            },
            onOpenSystemFriend = { peerId ->
                navController.navigate(Routes.systemNotify(peerId))
            },
            onAddFriend = { navController.navigate("addFriend") },
            onNewFriends = { navController.navigate("newFriend") },
            onMyGroups = { navController.navigate("groupList") },
            onCreateGroup = { navController.navigate("groupCreate") },
            onOpenFriendDetail = { peerUid ->
                navController.navigate(Routes.friendDetail(peerUid))
            },
            onOpenGroupChat = { groupId, title ->
                navController.navigate(
                    Routes.chatRoom(ConvIdUtil.groupConvId(groupId), groupId, true, title),
                )
            },
            onOpenGroupDetail = { groupId, name ->
                navController.navigate(Routes.groupDetail(groupId, name))
            },
            onInviteToGroup = { groupId ->
                navController.navigate(Routes.groupInvite(groupId))
            },
            onOpenProfile = { navController.navigate("profileDetail") },
            onOpenNotificationSettings = { navController.navigate("notificationSettings") },
            onOpenPrivacySettings = { navController.navigate("privacySettings") },
            onOpenGeneralSettings = { navController.navigate("generalSettings") },
            onOpenAbout = { navController.navigate("about") },
            onOpenFavorites = {
                val uid = AppContainer.sessionManager.uid
                navController.navigate(Routes.chatRoom(100_000_001L * uid, uid, false, "我的收藏"))
            },
            onOpenRecentCalls = { navController.navigate("recentCalls") },
            onOpenChatFolders = { navController.navigate("chatFolders") },
            onGlobalSearch = { navController.navigate("globalSearch") },
            onOpenMoments = { navController.navigate("moments") },
            onOpenMyMoments = { navController.navigate("myMoments") },
            onScan = { navController.navigate("scanQr") },
            onOpenStickers = {},
        )
    }
}
