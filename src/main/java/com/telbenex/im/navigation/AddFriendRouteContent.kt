/*
 * Renders the add-friend screen and maps its four actions to either a back-stack pop or a
 * navigation call on the held controller.
 */
package com.telbenex.im.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.telbenex.im.feature.friend.AddFriendScreen

internal class AddFriendRouteContent(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Scanning and showing my QR code navigate to fixed route strings, while search builds its
        // route through Routes.
        AddFriendScreen(
            onBack = { navController.popBackStack() },
            onSearchFriend = { navController.navigate(Routes.friendSearch()) },
            onScanQr = { navController.navigate("scanQr") },
            onMyQrCode = { navController.navigate("myQrCode") }
        )
    }
}
