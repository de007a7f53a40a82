/*
 * Shows a group's detail screen, taking the group id and a fallback title from the entry's
 * arguments. Each member, edit, invite, search or chat action becomes a navigate call that pushes
 * a route built by Routes, usually with the group id the screen supplies. Back pops one entry, and
 * closing the group unwinds the stack to the root route.
 */
package com.telbenex.im.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.telbenex.im.feature.group.GroupDetailScreen

class GroupDetailDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Absent arguments give a group id of 0L, which is not validated here.
        val groupId = entry.arguments?.getLong("groupId") ?: 0L
        // A missing title argument falls back to this fixed default string, used only until the
        // screen has its own title.
        val title = entry.arguments?.getString("title") ?: "群聊"
        GroupDetailScreen(
            groupId = groupId,
            fallbackTitle = title,
            onBack = { navController.popBackStack() },
            onOpenChat = { chatType, peerUserId, isGroup, name ->
                navController.navigate(Routes.chatRoom(chatType, peerUserId, isGroup, name))
            },
            onOpenMember = { userId ->
                navController.navigate(Routes.friendDetail(userId))
            },
            onInviteMembers = { gid -> navController.navigate(Routes.groupInvite(gid)) },
            onRemoveMembers = { gid -> navController.navigate(Routes.groupRemoveMembers(gid)) },
            onOpenMemberList = { gid -> navController.navigate(Routes.groupMemberList(gid)) },
            onOpenGroupManage = { gid -> navController.navigate(Routes.groupManage(gid)) },
            onSearchChat = { chatType, peerUserId, isGroup, chatTitle ->
                navController.navigate(Routes.searchChat(chatType, peerUserId, isGroup, chatTitle))
            },
            onEditGroupName = { gid -> navController.navigate(Routes.groupEditName(gid)) },
            onEditGroupNotice = { gid -> navController.navigate(Routes.groupEditNotice(gid)) },
            onChangeGroupAvatar = { gid -> navController.navigate(Routes.groupChangeAvatar(gid)) },
            onGroupClosed = {
                navController.navigate("root") {
                    // Entries above "root" are popped while root itself stays, so back from root
                    // cannot return to the closed group's screens.
                    popUpTo("root") { inclusive = false }
                    // Reuses the root entry left at the top by popUpTo instead of stacking a
                    // second copy.
                    launchSingleTop = true
                }
            },
        )
    }
}
