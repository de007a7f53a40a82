/*
 * Renders ChatAppearanceScreen as a navigation destination. Its only callback, back, pops the held
 * NavHostController's stack, so the screen returns to whichever entry lies beneath it.
 */
package com.telbenex.im.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.telbenex.im.feature.profile.ChatAppearanceScreen

class ChatAppearanceDestination(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        ChatAppearanceScreen(
            onBack = { navController.popBackStack() },
        )
    }
}
