/*
 * Renders the group-creation screen and wires its callbacks into navigation: back pops one entry,
 * and opening the new chat replaces the creation screen with the chat room.
 */
package com.telbenex.im.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.telbenex.im.feature.group.CreateGroupScreen

class CreateGroupDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        CreateGroupScreen(
            onBack = { navController.popBackStack() },
            onOpenChat = { chatType, peerUserId, isGroup, chatTitle ->
                navController.navigate(Routes.chatRoom(chatType, peerUserId, isGroup, chatTitle)) {
                    // Popping "groupCreate" inclusively removes the creation form from the stack,
                    // so pressing back in the chat skips the finished form.
                    popUpTo("groupCreate") { inclusive = true }
                }
            },
        )
    }
}
