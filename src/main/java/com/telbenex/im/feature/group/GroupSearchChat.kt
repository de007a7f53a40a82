package com.telbenex.im.feature.group

import androidx.compose.runtime.State
import com.telbenex.im.core.di.AppContainer
import com.telbenex.im.domain.model.Group

// Makes sure the group has a conversation, then opens the chat search in it.
internal suspend fun searchGroupChat(
    groupId: Long,
    title: String,
    onSearchChat: (conversationId: Long, groupId: Long, isGroup: Boolean, title: String) -> Unit,
    group: State<Group?>,
) {
    // Avatar is null while the group is unloaded.
    val conversationId = AppContainer.chatRepository.ensureGroupConversation(
        groupId = groupId,
        title = title,
        avatar = group.value?.avatar,
    )
    // Always a group search, so isGroup is true and groupId accompanies the conversation id.
    onSearchChat(conversationId, groupId, true, title)
}
