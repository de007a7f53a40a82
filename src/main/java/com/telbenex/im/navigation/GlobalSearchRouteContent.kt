/*
 * Hosts the global search screen and routes its five actions to a back-stack pop or a new
 * destination. Two of those actions replace global search rather than stacking on top of it, while
 * opening a friend or a conversation keeps it beneath.
 */
package com.telbenex.im.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.telbenex.im.feature.global.GlobalSearchScreen

internal class GlobalSearchRouteContent(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        GlobalSearchScreen(
            onBack = { navController.popBackStack() },
            onSearchMySource = { keyword -> navController.navigate(Routes.friendSearch(keyword)) { popUpTo("globalSearch") { inclusive = true } } },
            onCreateGroup = { navController.navigate("groupCreate") { popUpTo("globalSearch") { inclusive = true } } },
            onOpenFriendDetail = { userId -> navController.navigate(Routes.friendDetail(userId)) },
            onOpenConversation = { userId, conversationId, encrypted, title -> navController.navigate(Routes.chatRoom(userId, conversationId, encrypted, title)) }
        )
    }
}
