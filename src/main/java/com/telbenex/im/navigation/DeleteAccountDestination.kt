/*
 * Shows DeleteAccountScreen as a destination: back pops one entry, while a finished deletion sends
 * the user to the login route.
 */
package com.telbenex.im.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.telbenex.im.feature.profile.DeleteAccountScreen

class DeleteAccountDestination(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        DeleteAccountScreen(
            onBack = { navController.popBackStack() },
            onDeleted = {
                navController.navigate("login") {
                    // popUpTo with id 0 is applied before login is pushed, popping the back stack
                    // toward its root instead of leaving the deletion screens under login.
                    popUpTo(0)
                }
            },
        )
    }
}
