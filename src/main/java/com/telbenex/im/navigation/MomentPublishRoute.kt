/*
 * Hosts the publish screen; a successful publish flags the entry below for refresh, then pops back
 * to it.
 */
package com.telbenex.im.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.telbenex.im.feature.moments.MomentPublishScreen

/** 发布动态路由 */
class MomentPublishRoute(private val navController: NavHostController) {

    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // Setting refreshMoments before popping matters: after the pop, previousBackStackEntry no
        // longer points at the screen returned to. Without a previous entry nothing is set.
        MomentPublishScreen(
            onBack = { navController.popBackStack() },
            onPublished = {
                navController.previousBackStackEntry?.savedStateHandle?.set("refreshMoments", true)
                navController.popBackStack()
            }
        )
    }
}
