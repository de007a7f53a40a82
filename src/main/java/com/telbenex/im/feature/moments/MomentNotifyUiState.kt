/*
 * Immutable screen state for the notification list; the defaults give an empty, idle list with no
 * cursor, message or error.
 */
package com.telbenex.im.feature.moments

import com.telbenex.im.domain.model.MomentNotify

data class MomentNotifyUiState(
    val items: List<MomentNotify> = emptyList(),
    val nextCursor: String? = null,
    val loading: Boolean = false,
    val loadingMore: Boolean = false,
    val message: String? = null,
    val loadError: String? = null,
)
