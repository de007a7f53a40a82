/*
 * Shows a moments list for the route's user and title and decides where taps on users lead.
 */
package com.telbenex.im.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.telbenex.im.core.di.AppContainer
import com.telbenex.im.feature.moments.MomentsScreen

/** 动态列表路由 */
class MomentsRoute(private val navController: NavHostController) {

    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // A missing arguments bundle or key leaves userId at 0 and the title at its default.
        val userId = entry.arguments?.getLong("userId") ?: 0L
        val title = entry.arguments?.getString("title") ?: "动态"
        MomentsScreen(
            userId = userId, title = title,
            onBack = { navController.popBackStack() },
            onUserClick = { uid, name ->
                if (uid == AppContainer.sessionManager.uid) {
                    navController.navigate("myMoments") { launchSingleTop = true }
                } else if (uid != userId) {
                    navController.navigate(Routes.userMoments(uid, name))
                }
            }
        )
    }
}
