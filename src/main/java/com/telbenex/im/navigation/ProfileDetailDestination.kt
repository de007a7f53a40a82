/*
 * Wraps the profile detail screen as a navigation destination, wiring back to a pop and the avatar
 * and nickname entries to fixed route strings.
 */
package com.telbenex.im.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.telbenex.im.feature.profile.ProfileDetailScreen

internal class ProfileDetailDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        ProfileDetailScreen(
            { navController.popBackStack() },
            { navController.navigate("changeAvatar") },
            { navController.navigate("editNickname") },
        )
    }
}
