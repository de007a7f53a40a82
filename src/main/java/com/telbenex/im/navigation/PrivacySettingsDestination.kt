/*
 * Wraps the privacy settings screen as a navigation destination, wiring back to a pop and two
 * entries to fixed route strings.
 */
package com.telbenex.im.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.telbenex.im.feature.profile.PrivacySettingsScreen

internal class PrivacySettingsDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        PrivacySettingsScreen(
            { navController.popBackStack() },
            { navController.navigate("blackList") },
            { navController.navigate("deleteAccount") },
        )
    }
}
