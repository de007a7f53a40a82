/*
 * Shows the member management screen for a group, taking groupId and mode from the back stack
 * entry; back pops the stack and opening a member pushes that user's friend detail.
 */
package com.telbenex.im.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.telbenex.im.feature.group.GroupMemberManageScreen

internal class TelbenexAppRootGroupMemberManage(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val groupId = entry.arguments?.getLong("groupId") ?: 0L
        // A missing mode defaults to "members", the value the group management screen sends for
        // its member list.
        val mode = entry.arguments?.getString("mode") ?: "members"
        GroupMemberManageScreen(
            groupId = groupId,
            tab = mode,
            onBack = { navController.popBackStack() },
            onOpenMember = { uid ->
                navController.navigate(Routes.friendDetail(uid))
            },
        )
    }
}
