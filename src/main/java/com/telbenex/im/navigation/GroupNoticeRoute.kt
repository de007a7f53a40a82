/*
 * Turns a back-stack entry into the group notice editor, passing the group id from the entry's
 * arguments; back pops the stack.
 */
package com.telbenex.im.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.telbenex.im.feature.group.EditGroupNoticeScreen

/** Renders [EditGroupNoticeScreen] with the `groupId` argument. */
class GroupNoticeRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // groupId is 0L when arguments are null or lack the key.
        val groupId = entry.arguments?.getLong("groupId") ?: 0L
        EditGroupNoticeScreen(
            groupId = groupId,
            onBack = { navController.popBackStack() },
        )
    }
}
