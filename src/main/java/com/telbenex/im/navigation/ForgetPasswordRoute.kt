/*
 * Hosts the password reset screen and maps its back and success callbacks onto the injected
 * navigation controller.
 */
package com.telbenex.im.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.telbenex.im.feature.auth.ForgetPasswordScreen

/** 忘记密码路由 */
class ForgetPasswordRoute(private val navController: NavHostController) {

    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        ForgetPasswordScreen(
            onBack = { navController.popBackStack() },
            onResetSuccess = {
                navController.navigate("login") {
                    // Pops the old login entry and everything above it first, so pressing back
                    // from the new login skips the reset screen.
                    popUpTo("login") { inclusive = true }
                }
            }
        )
    }
}
