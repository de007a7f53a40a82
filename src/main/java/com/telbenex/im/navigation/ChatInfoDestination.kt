/*
 * Shows the chat info screen for one friend. It reads the friend id and title from the back stack
 * entry's arguments and turns the screen's callbacks into navigation to friend details, group
 * creation and in-chat search.
 */
package com.telbenex.im.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.telbenex.im.feature.chat.ChatInfoScreen

class ChatInfoDestination(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing friendId argument becomes 0 and a missing title becomes a fixed fallback, so
        // the screen always gets non-null values.
        ChatInfoScreen(
            friendId = entry.arguments?.getLong("friendId") ?: 0L,
            fallbackTitle = entry.arguments?.getString("title") ?: "用户",
            onBack = { navController.popBackStack() },
            onOpenFriend = { navController.navigate(Routes.friendDetail(it)) },
            onCreateGroup = { navController.navigate("groupCreate") },
            onSearchChat = { convId, targetId, isGroup, title -> navController.navigate(Routes.searchChat(convId, targetId, isGroup, title)) },
        )
    }
}
