/*
 * Hosts GeneralSettingsScreen as a destination and maps its callbacks onto the held
 * NavHostController. Back pops the stack, and the two entries push the changePassword and
 * chatAppearance routes by literal name, so those strings must match the routes registered for
 * those screens.
 */
package com.telbenex.im.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.telbenex.im.feature.profile.GeneralSettingsScreen

class GeneralSettingsDestination(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        GeneralSettingsScreen(
            onBack = { navController.popBackStack() },
            onOpenChangePassword = { navController.navigate("changePassword") },
            onOpenChatAppearance = { navController.navigate("chatAppearance") },
        )
    }
}
