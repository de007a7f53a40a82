/*
 * Immutable snapshot of conversations, activity names keyed by id pairs, and connection and
 * loading flags.
 */
package com.telbenex.im.feature.chat

import com.telbenex.im.domain.model.Conversation

data class ChatListUiState(
    val conversations: List<Conversation> = emptyList(),
    val activityNames: Map<Pair<Long, Long>, String> = emptyMap(),
    val connected: Boolean = false,
    val loaded: Boolean = false
)
