/*
 * Shows the new-friend screen, whose only action, back, pops the current entry off the held
 * controller's back stack.
 */
package com.telbenex.im.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.telbenex.im.feature.friend.NewFriendScreen

internal class NewFriendRouteContent(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        NewFriendScreen(onBack = { navController.popBackStack() })
    }
}
