/*
 * Renders the change-password screen for its navigation destination; going back and finishing a
 * change both pop this entry off the held controller's back stack, so either way the user returns
 * to the previous screen.
 */
package com.telbenex.im.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.telbenex.im.feature.profile.ChangePasswordScreen

internal class ChangePasswordRouteContent(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        ChangePasswordScreen(
            onBack = { navController.popBackStack() },
            onChanged = { navController.popBackStack() }
        )
    }
}
