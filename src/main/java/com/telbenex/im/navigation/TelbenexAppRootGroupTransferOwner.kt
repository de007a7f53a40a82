/*
 * Shows the owner transfer screen for a group and, once the transfer succeeds, moves to that
 * group's chat room. A chat room entry already on the stack for this group is popped back to.
 * Otherwise a new one is opened, titled from the group detail entry if there is one.
 * getBackStackEntry throws when nothing matches, so both lookups are wrapped in runCatching and
 * read as null.
 */
package com.telbenex.im.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.telbenex.im.core.conversation.ConvIdUtil
import com.telbenex.im.feature.group.GroupTransferOwnerScreen

internal class TelbenexAppRootGroupTransferOwner(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val groupId = entry.arguments?.getLong("groupId") ?: 0L
        // This route pattern is the lookup key for getBackStackEntry and popBackStack, so it must
        // equal the chat room destination's registered route.
        val chatRoom = "chatRoom/{convId}/{targetId}/{isGroup}/{title}"
        GroupTransferOwnerScreen(
            groupId = groupId,
            onBack = { navController.popBackStack() },
            onTransferred = {
                // Return to this group's chat room if it is already on the back stack, otherwise open it fresh.
                val chatEntry = runCatching { navController.getBackStackEntry(chatRoom) }.getOrNull()
                val chatOnStack = chatEntry != null &&
                    chatEntry.arguments?.getInt("isGroup") == 1 &&
                    chatEntry.arguments?.getLong("targetId") == groupId
                if (chatOnStack && navController.popBackStack(chatRoom, false)) return@GroupTransferOwnerScreen

                val manageEntry = runCatching { navController.getBackStackEntry("groupDetail/{groupId}/{title}") }.getOrNull()
                val title = manageEntry?.arguments?.getString("title") ?: "群聊"
                navController.navigate(Routes.chatRoom(ConvIdUtil.groupConvId(groupId), groupId, true, title)) {
                    // With a group detail entry, the stack is cut back through it; without one,
                    // everything above root goes and root stays.
                    popUpTo(manageEntry?.destination?.route ?: "root") {
                        inclusive = manageEntry != null
                    }
                    launchSingleTop = true
                }
            },
        )
    }
}
