/*
 * Holds the forward-message screen state: the messages being forwarded, the search keyword, the
 * chosen tab, the selected target keys, and flags for progress, error and completion.
 */
package com.telbenex.im.feature.chat.forward

import com.telbenex.im.domain.model.Message

data class ForwardMessageUiState(
    val keyword: String = "",
    val sources: List<Message> = emptyList(),
    val multiSelectMode: Boolean = false,
    val selectedTargetKeys: Set<String> = emptySet(),
    val selectedTab: ForwardTargetTab = ForwardTargetTab.Recent,
    val forwarding: Boolean = false,
    val error: String? = null,
    val forwarded: Boolean = false,
)
