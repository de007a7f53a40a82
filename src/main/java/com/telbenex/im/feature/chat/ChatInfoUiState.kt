/*
 * Immutable UI state for the chat info view, where the defaults form the initial state with no
 * friend or conversation loaded.
 */
package com.telbenex.im.feature.chat

import com.telbenex.im.domain.model.Conversation
import com.telbenex.im.domain.model.User

data class ChatInfoUiState(
    val friend: User? = null,
    val conversation: Conversation? = null,
    val displayName: String = "用户",
    val avatar: String? = null,
    val pinned: Boolean = false,
    val muted: Boolean = false,
    val operating: Boolean = false,
    val message: String? = null,
)
