/*
 * Shows the invite screen for the group named by the entry's groupId argument, using 0 when that
 * is absent; back just pops the controller's stack.
 */
package com.telbenex.im.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.telbenex.im.feature.group.InviteGroupMembersScreen

internal class TelbenexAppRootInviteGroupMembers(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val groupId = entry.arguments?.getLong("groupId") ?: 0L
        InviteGroupMembersScreen(
            groupId = groupId,
            onBack = { navController.popBackStack() },
        )
    }
}
