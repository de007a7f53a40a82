/*
 * Shows the moments feed and maps each of its callbacks to a route on the shared
 * NavHostController. A boolean "refreshMoments" in the saved state of the current back stack entry
 * drives refreshTrigger. After the screen refreshes, onRefreshed writes false back, so each time
 * the flag is set true the feed reloads once. The unread-notice badge comes from
 * MomentsNoticeStore.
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
import com.telbenex.im.core.session.MomentsNoticeStore
import com.telbenex.im.feature.moments.MomentsScreen

internal class MomentsDestination(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // currentBackStackEntry can be null, for example before the graph has an entry, and then
        // there is no flow to collect.
        val refreshFlow = navController.currentBackStackEntry
            ?.savedStateHandle
            ?.getStateFlow("refreshMoments", false)
        // Without a flow, a remembered false state keeps refresh a plain Boolean, so the screen
        // never receives a null trigger.
        val refresh by (refreshFlow?.collectAsState() ?: remember { mutableStateOf(false) })
        val hasUnread by MomentsNoticeStore.hasUnread.collectAsState()
        MomentsScreen(
            onBack = { navController.popBackStack() },
            onPublishClick = { navController.navigate("momentPublish") },
            onNotifyClick = { navController.navigate("momentNotify") },
            onMyMomentsClick = { navController.navigate("myMoments") { launchSingleTop = true } },
            onUserClick = { uid, name ->
                if (uid == AppContainer.sessionManager.uid) {
                    // Tapping your own name opens myMoments, and launchSingleTop stops repeated
                    // taps from stacking copies of it.
                    navController.navigate("myMoments") { launchSingleTop = true }
                } else {
                    // Any other user opens a per-user route built from that user's uid and name.
                    navController.navigate(Routes.userMoments(uid, name))
                }
            },
            hasUnreadNotify = hasUnread,
            onNotifyPreview = { navController.navigate("momentNotify") },
            refreshTrigger = refresh,
            onRefreshed = { navController.currentBackStackEntry?.savedStateHandle?.set("refreshMoments", false) }
        )
    }
}
