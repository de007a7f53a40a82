/*
 * Opens a group chat from a search result as a no-argument callback that launches a coroutine,
 * gets the group's conversation id, and then hands it on.
 */
package com.telbenex.im.feature.global

import com.telbenex.im.core.di.AppContainer
import com.telbenex.im.domain.model.Group
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class GlobalSearchGroupOpenAction(
    private val scope: CoroutineScope,
    private val group: Group,
    private val onOpenGroupChat: (Long, Long, Boolean, String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // Runs in the launched coroutine, so invoke returns at once; the callback fires only
            // after this call returns, and never if it throws or the scope is cancelled.
            val conversationId = AppContainer.chatRepository.ensureGroupConversation(
                groupId = group.groupId,
                title = group.name,
                avatar = group.avatar,
            )
            onOpenGroupChat(conversationId, group.groupId, true, group.name)
        }
    }
}
