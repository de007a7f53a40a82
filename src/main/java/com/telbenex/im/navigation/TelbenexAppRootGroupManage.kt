/*
 * Shows the group management screen for the entry's groupId argument and maps each of its
 * callbacks to a navigation call on the shared controller. Each sub-screen route is rebuilt from
 * that same argument. Closing the group pops everything above root and reuses that root entry
 * instead of stacking another.
 */
package com.telbenex.im.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.telbenex.im.feature.group.GroupManageScreen

internal class TelbenexAppRootGroupManage(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing groupId argument falls back to 0.
        val groupId = entry.arguments?.getLong("groupId") ?: 0L
        // The "members" and "admins" strings passed below arrive as the mode argument read by
        // TelbenexAppRootGroupMemberManage.
        GroupManageScreen(
            groupId = groupId,
            onBack = { navController.popBackStack() },
            onTransferOwner = { navController.navigate(Routes.groupTransferOwner(entry.arguments?.getLong("groupId") ?: 0L)) },
            onManageMembers = { navController.navigate(Routes.groupMemberManage(entry.arguments?.getLong("groupId") ?: 0L, "members")) },
            onManageAdmins = { navController.navigate(Routes.groupMemberManage(entry.arguments?.getLong("groupId") ?: 0L, "admins")) },
            onInviteMembers = { navController.navigate(Routes.groupInvite(entry.arguments?.getLong("groupId") ?: 0L)) },
            onRemoveMembers = { navController.navigate(Routes.groupRemoveMembers(entry.arguments?.getLong("groupId") ?: 0L)) },
            onOpenMember = { uid -> navController.navigate(Routes.friendDetail(uid)) },
            onGroupClosed = { navController.navigate("root") { popUpTo("root"); launchSingleTop = true } },
        )
    }
}
