/*
 * Shows a chat room built from its back stack entry. Conversation id, target id, group flag and
 * title come from the route arguments, and a message to scroll to arrives through the entry's
 * saved state handle under scrollToMsgId. That key is written after navigating here, and it is
 * removed once the screen reports it consumed so the scroll does not repeat. The callbacks map to
 * routes for chat info or group details, notices, users, forwarding and other chats.
 */
package com.telbenex.im.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.telbenex.im.core.di.AppContainer
import com.telbenex.im.feature.chat.ChatRoomScreen

class ChatRoomDestination(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // An empty string means no scroll target. Collecting it as state recomposes the screen
        // whenever the key is written later.
        val scrollToMsgIdState = entry.savedStateHandle.getStateFlow("scrollToMsgId", "").collectAsState()
        val initialFocusMsgUuid = if (scrollToMsgIdState.value.isBlank()) null else scrollToMsgIdState.value
        // Each change to replyDraftRevision in saved state reaches the screen as navRevision; the
        // default is 0.
        val replyDraftRevision = entry.savedStateHandle.getStateFlow("replyDraftRevision", 0L).collectAsState().value
        // The group flag is stored as an Int. Only 1 means group, so any other value or a missing
        // argument opens a one-to-one chat.
        ChatRoomScreen(
            convId = entry.arguments?.getLong("convId") ?: 0L,
            targetId = entry.arguments?.getLong("targetId") ?: 0L,
            isGroup = (entry.arguments?.getInt("isGroup") ?: 0) == 1,
            partnerName = entry.arguments?.getString("title") ?: "聊天",
            initialFocusMsgUuid = initialFocusMsgUuid,
            navRevision = replyDraftRevision,
            onConsumeInitialFocus = { entry.savedStateHandle.remove<String>("scrollToMsgId") },
            onPopBack = { navController.popBackStack() },
            onOpenInfo = {
                val targetId = entry.arguments?.getLong("targetId") ?: 0L
                val isGroup = (entry.arguments?.getInt("isGroup") ?: 0) == 1
                val title = entry.arguments?.getString("title") ?: "聊天"
                if (isGroup) navController.navigate(Routes.groupDetail(targetId, title))
                else navController.navigate(Routes.chatInfo(targetId, title))
            },
            onOpenNotice = {
                val targetId = entry.arguments?.getLong("targetId") ?: 0L
                navController.navigate(Routes.groupEditNotice(targetId))
            },
            onOpenUser = {
                navController.navigate(if (it == AppContainer.sessionManager.uid) "profileDetail" else Routes.friendDetail(it))
            },
            onForward = { messages -> navController.navigate(Routes.forwardMessages(messages.map { it.identity })) },
            onOpenConversation = { conversation, messageUuid ->
                val route = Routes.chatRoom(conversation.convId, conversation.targetId, conversation.isGroup, conversation.title)
                navController.navigate(route) {
                    // If the same chat is already on top, it is reused instead of stacked again,
                    // so the scroll target below reaches that entry. Every chat room shares one
                    // route pattern, so another chat is stacked and back returns to this one.
                    launchSingleTop = entry.arguments?.getLong("convId") == conversation.convId
                }
                if (messageUuid != null) {
                    // This is written after navigate so the target entry is already on the back
                    // stack. getBackStackEntry throws if no entry matches the route.
                    navController.getBackStackEntry(route).savedStateHandle["scrollToMsgId"] = messageUuid
                }
            },
        )
    }
}
