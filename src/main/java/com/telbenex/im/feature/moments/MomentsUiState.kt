/*
 * Holds the moments feed's items, cover image, paging cursor, progress flags and error text for
 * display.
 */
package com.telbenex.im.feature.moments

import com.telbenex.im.domain.model.Moment

data class MomentsUiState(
    val items: List<Moment> = emptyList(),
    val coverUrl: String? = null,
    val nextCursor: String? = null,
    val loading: Boolean = false,
    val loadingMore: Boolean = false,
    val updatingCover: Boolean = false,
    val errorMessage: String? = null,
)
