/*
 * Turns a back-stack entry into the group avatar screen, passing the group id from the entry's
 * arguments and popping the stack on back.
 */
package com.telbenex.im.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.telbenex.im.feature.group.ChangeGroupAvatarScreen

/** Renders [ChangeGroupAvatarScreen] with the `groupId` argument. */
class ChangeGroupAvatarRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Without arguments, or without the key, groupId is 0L.
        val groupId = entry.arguments?.getLong("groupId") ?: 0L
        ChangeGroupAvatarScreen(
            groupId = groupId,
            onBack = { navController.popBackStack() },
        )
    }
}
