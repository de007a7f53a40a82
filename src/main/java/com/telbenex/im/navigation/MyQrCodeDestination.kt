/*
 * Shows the user's own QR code. Its only navigation is popping back to the previous entry.
 */
package com.telbenex.im.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.telbenex.im.feature.scan.MyQRCodeScreen

internal class MyQrCodeDestination(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        MyQRCodeScreen(onBack = { navController.popBackStack() })
    }
}
