/*
 * Opens chat record search for one conversation using the route arguments. Picking a result opens
 * that conversation's chat room, removes the search screen from the stack, and hands the chosen
 * message id to the new entry.
 */
package com.telbenex.im.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.telbenex.im.feature.chat.SearchChatRecordScreen

internal class SearchChatRecordRoute(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        it: NavBackStackEntry,
    ) {
        val args = it.arguments
        // When the arguments are missing, the ids fall back to 0 and the title to a default;
        // isGroup arrives as an int, and only 1 means a group.
        val convId = args?.getLong("convId") ?: 0L
        val targetId = args?.getLong("targetId") ?: 0L
        val isGroup = (args?.getInt("isGroup") ?: 0) == 1
        val title = args?.getString("title") ?: "聊天"
        val onBack: () -> Unit = { navController.popBackStack() }
        SearchChatRecordScreen(
            chatId = convId,
            title = title,
            onBack = onBack,
            onOpenMessage = { msgId ->
                val route = Routes.chatRoom(convId = convId, targetId = targetId, isGroup = isGroup, title = title)
                navController.navigate(route) { popUpTo("searchChat/{convId}/{targetId}/{isGroup}/{title}") { inclusive = true } }
                runCatching { navController.getBackStackEntry(route).savedStateHandle.set("scrollToMsgId", msgId) }
            },
        )
    }
}
