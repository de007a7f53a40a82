/*
 * Opens the system notification screen for the conversation id in the route; back pops it.
 */
package com.telbenex.im.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.telbenex.im.feature.chat.SystemNotifyScreen

/** 系统通知路由 */
class SystemNotifyRoute(private val navController: NavHostController) {

    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // 999999 applies only when there is no arguments bundle; a bundle without convId yields 0
        // from getLong.
        val convId = entry.arguments?.getLong("convId") ?: 999999L
        SystemNotifyScreen(
            convId = convId,
            onBack = { navController.popBackStack() }
        )
    }
}
