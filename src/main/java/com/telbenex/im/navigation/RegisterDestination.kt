/*
 * Shows the registration screen, where back pops one entry and a successful registration moves to
 * the root route.
 */
package com.telbenex.im.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.telbenex.im.feature.auth.RegisterScreen

class RegisterDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        RegisterScreen(
            onBack = { navController.popBackStack() },
            onRegisterSuccess = {
                navController.navigate("root") {
                    // Popping through "login" inclusively clears the login entry and everything
                    // above it, so back from root cannot reach the auth screens.
                    popUpTo("login") { inclusive = true }
                }
            },
        )
    }
}
