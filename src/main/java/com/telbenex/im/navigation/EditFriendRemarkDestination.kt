/*
 * Wraps the friend remark editor as a navigation destination, reading the friend id from the back
 * stack entry's arguments and wiring back to a pop.
 */
package com.telbenex.im.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.telbenex.im.feature.friend.EditFriendRemarkScreen

internal class EditFriendRemarkDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // A null arguments bundle and a missing friendId key both yield 0L, since Bundle.getLong
        // defaults to 0.
        val friendId = backStackEntry.arguments?.getLong("friendId") ?: 0L
        EditFriendRemarkScreen(
            friendId,
            { navController.popBackStack() },
        )
    }
}
