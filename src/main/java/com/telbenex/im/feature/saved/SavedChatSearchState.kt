/*
 * Immutable state for a saved-message search that can be switched on and off, holding the same
 * filter and result fields as SavedBrowserState plus active and searching flags.
 */
package com.telbenex.im.feature.saved

import com.telbenex.im.domain.model.Message
import com.telbenex.im.domain.model.SavedSource

/**
 * The defaults give an inactive, empty search with category "all", no source filter, no next value
 * and no error.
 */
data class SavedChatSearchState(
    val active: Boolean = false,
    val searching: Boolean = false,
    val keyword: String = "",
    val category: String = "all",
    val source: SavedSource? = null,
    val messages: List<Message> = emptyList(),
    val sources: List<SavedSource> = emptyList(),
    val next: Long? = null,
    val loading: Boolean = false,
    val error: String? = null,
)
