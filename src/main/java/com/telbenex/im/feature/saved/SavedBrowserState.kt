/*
 * Immutable state for browsing saved messages, pairing filter inputs with loaded results and
 * status; every field is a val, so changes need a new instance, such as one made by copy.
 */
package com.telbenex.im.feature.saved

import com.telbenex.im.domain.model.Message
import com.telbenex.im.domain.model.SavedSource

data class SavedBrowserState(
    val keyword: String = "",
    val category: String = "all",
    val source: SavedSource? = null,
    val items: List<Message> = emptyList(),
    val sources: List<SavedSource> = emptyList(),
    val next: Long? = null,
    val loading: Boolean = false,
    val error: String? = null,
)
