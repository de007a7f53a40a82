/*
 * Asks the view model to append a mention of a tapped user, but only in group chats and never for
 * the signed-in user's own id.
 */
package com.telbenex.im.feature.chat

import com.telbenex.im.core.di.AppContainer

internal class MentionHandler(
    private val isGroup: Boolean,
    private val viewModel: ChatRoomViewModel,
) : (Long, String) -> Unit {
    override fun invoke(userId: Long, name: String) {
        if (isGroup && userId != AppContainer.sessionManager.uid) {
            viewModel.appendMention(userId, name)
        }
    }
}
