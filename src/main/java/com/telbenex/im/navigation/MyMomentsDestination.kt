/*
 * Shows MomentsScreen filtered to the signed-in user's uid. It reuses the same "refreshMoments"
 * saved-state handshake as the main feed, where onRefreshed clears the flag after a reload. The
 * "my moments" action does nothing here, and clicks on your own name are ignored, so this screen
 * can't push itself again.
 */
package com.telbenex.im.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.telbenex.im.core.di.AppContainer
import com.telbenex.im.feature.moments.MomentsScreen

internal class MyMomentsDestination(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        val refreshFlow = navController.currentBackStackEntry
            ?.savedStateHandle
            ?.getStateFlow("refreshMoments", false)
        // A null flow falls back to a remembered false, so a refresh is only triggered by the
        // saved-state flag.
        val refresh by (refreshFlow?.collectAsState() ?: remember { mutableStateOf(false) })
        // The uid is read from the session manager again on each recomposition, not cached in this
        // class.
        val myUid = AppContainer.sessionManager.uid
        MomentsScreen(
            userId = myUid,
            onBack = { navController.popBackStack() },
            onPublishClick = { navController.navigate("momentPublish") },
            onNotifyClick = { navController.navigate("momentNotify") },
            onMyMomentsClick = { },
            onUserClick = { uid, name ->
                if (uid != AppContainer.sessionManager.uid) {
                    // Only other users navigate anywhere, so a click on your own entry is a no-op.
                    navController.navigate(Routes.userMoments(uid, name))
                }
            },
            refreshTrigger = refresh,
            onRefreshed = { navController.currentBackStackEntry?.savedStateHandle?.set("refreshMoments", false) }
        )
    }
}
