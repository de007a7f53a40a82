/*
 * Wraps the friend detail screen as a navigation destination, reading the friend id from the
 * entry's arguments and turning each of the screen's callbacks into a back pop or a Routes-built
 * navigation.
 */
package com.telbenex.im.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.telbenex.im.feature.friend.FriendDetailScreen

internal class FriendDetailDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // A null arguments bundle or a missing key both give 0L, because Bundle.getLong defaults
        // to 0.
        val friendId = backStackEntry.arguments?.getLong("friendId") ?: 0L
        FriendDetailScreen(
            friendId,
            { navController.popBackStack() },
            { conversationId: Long, peerId: Long, isGroup: Boolean, title: String ->
                navController.navigate(Routes.chatRoom(conversationId, peerId, isGroup, title))
            },
            { userId: Long, title: String ->
                navController.navigate(Routes.userMoments(userId, title))
            },
            { id: Long ->
                navController.navigate(Routes.friendEditRemark(id))
            },
        )
    }
}
