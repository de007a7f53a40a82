/*
 * Wraps the black list screen as a navigation destination whose only wiring is a back action that
 * pops the shared NavHostController.
 */
package com.telbenex.im.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.telbenex.im.feature.profile.BlackListScreen

internal class BlackListDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // Popping rather than navigating by route returns to whichever screen opened this one.
        BlackListScreen(
            { navController.popBackStack() },
        )
    }
}
