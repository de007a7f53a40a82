package com.telbenex.im.feature.friend

import com.telbenex.im.domain.model.FriendDetail

/**
 * Defaults mean no detail yet, no pending work and no messages.
 */
data class FriendDetailUiState(
    val detail: FriendDetail? = null,
    val loading: Boolean = false,
    val operating: Boolean = false,
    val finished: Boolean = false,
    val message: String? = null,
    val friendRequestResult: FriendRequestResult? = null,
    val loadError: String? = null
)
