/*
 * Hosts the moment notification screen, mapping back to a pop, a user tap to that user's moments
 * and a comment tap to a route built from both ids.
 */
package com.telbenex.im.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.telbenex.im.feature.moments.MomentNotifyScreen

/** 动态通知路由 */
class MomentNotifyRoute(private val navController: NavHostController) {

    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // For momentId 5 and commentId 9 the pushed route is momentComment/5/9.
        MomentNotifyScreen(
            onBack = { navController.popBackStack() },
            onOpenUser = { uid, name -> navController.navigate(Routes.userMoments(uid, name)) },
            onOpenComment = { momentId, commentId ->
                navController.navigate("momentComment/$momentId/$commentId")
            }
        )
    }
}
