/*
 * Turns a back-stack entry into the group member list, passing the group id from its arguments;
 * back pops the stack, and opening a member pushes its detail destination.
 */
package com.telbenex.im.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.telbenex.im.feature.group.GroupMemberListScreen

/** Renders [GroupMemberListScreen] with the `groupId` argument. */
class GroupMembersRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Null arguments or an absent key both give groupId 0L.
        val groupId = entry.arguments?.getLong("groupId") ?: 0L
        GroupMemberListScreen(
            groupId = groupId,
            onBack = { navController.popBackStack() },
            onOpenMember = { friendId ->
                navController.navigate(Routes.friendDetail(friendId))
            },
        )
    }
}
