/*
 * Opens the friend-search screen with a keyword read from the back-stack entry's arguments, then
 * either pops back or navigates to a user's detail route when one is chosen.
 */
package com.telbenex.im.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.telbenex.im.feature.friend.FriendSearchScreen

internal class FriendSearchRouteContent(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing arguments bundle and an absent "keyword" key both fall back to an empty
        // keyword.
        val initialKeyword = entry.arguments?.getString("keyword") ?: ""

        FriendSearchScreen(
            initialKeyword = initialKeyword,
            onBack = { navController.popBackStack() },
            onOpenUser = { userId ->
                navController.navigate(Routes.friendDetail(userId))
            }
        )
    }
}
