/*
 * Immutable snapshot of the chat search screen: query, category filter, matched messages, loading
 * flags, paging cursor and error.
 */
package com.telbenex.im.feature.chat

import com.telbenex.im.data.repository.ChatRepository
import com.telbenex.im.domain.model.Message

/**
 * Default emptyHint comes from SearchChatCategory.All, matching the default category.
 */
data class SearchChatUiState(
    val keyword: String = "",
    val category: SearchChatCategory = SearchChatCategory.All,
    val results: List<Message> = emptyList(),
    val loading: Boolean = false,
    val loadingMore: Boolean = false,
    val next: ChatRepository.SearchCursor? = null,
    val error: String? = null,
    val emptyHint: String = SearchChatCategory.All.emptyHint,
)
