/*
 * Shows the confirmation screen for a PC login scanned by QR code. The qrId comes from the route
 * arguments, and once the login is handled the back stack is reset to root.
 */
package com.telbenex.im.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.telbenex.im.feature.scan.PcLoginConfirmScreen

internal class PcLoginConfirmDestination(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // A missing arguments bundle or qrId becomes an empty string instead of null.
        val qrId = backStackEntry.arguments?.getString("qrId") ?: ""
        PcLoginConfirmScreen(
            qrId = qrId,
            onBack = { navController.popBackStack() },
            onLoginHandled = {
                navController.navigate("root") {
                    // Pops every entry above root but keeps root itself. launchSingleTop then
                    // reuses that root instead of pushing a second copy.
                    popUpTo("root")
                    launchSingleTop = true
                }
            }
        )
    }
}
