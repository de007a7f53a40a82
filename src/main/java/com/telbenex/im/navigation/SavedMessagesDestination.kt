/*
 * Shows the saved messages list and opens the chat that a chosen message belongs to. The message
 * id is handed to that chat room's entry through its saved state handle under scrollToMsgId, so
 * the room scrolls to it. Both callbacks navigate with single top requested.
 */
package com.telbenex.im.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.telbenex.im.core.di.AppContainer
import com.telbenex.im.feature.saved.SavedMessagesScreen

class SavedMessagesDestination(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Both callbacks set scrollToMsgId only after navigating, because the lookup needs the
        // chat room entry to be on the back stack.
        SavedMessagesScreen(
            onBack = { navController.popBackStack() },
            onOpenMessage = { messageUuid ->
                val selfUid = AppContainer.sessionManager.uid
                // Saved messages live in the conversation with oneself
                val route = Routes.chatRoom(100000001L * selfUid, selfUid, false, "我的收藏")
                navController.navigate(route) { launchSingleTop = true }
                navController.getBackStackEntry(route).savedStateHandle["scrollToMsgId"] = messageUuid
            },
            onOpenConversation = { conversation, messageUuid ->
                val route = Routes.chatRoom(conversation.convId, conversation.targetId, conversation.isGroup, conversation.title)
                navController.navigate(route) { launchSingleTop = true }
                if (messageUuid != null) {
                    // This is skipped when no message id is given, so the chat opens without a
                    // scroll target.
                    navController.getBackStackEntry(route).savedStateHandle["scrollToMsgId"] = messageUuid
                }
            },
        )
    }
}
