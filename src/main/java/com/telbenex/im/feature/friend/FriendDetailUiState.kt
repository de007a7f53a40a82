package com.telbenex.im.feature.friend

import com.telbenex.im.domain.model.FriendDetail

/**
 * Defaults mean no detail yet, no pending work and no messages.
 */
data class FriendDetailUiState(
    val detail: FriendDetail? = null,
    val loading: Boolean = false,
    val operating: Boolean = false,
    val done: Boolean = false,
    val notice: String? = null,
    val friendRequestResult: FriendRequestResult? = null,
    val error: String? = null
)

/** Outcome of a friend request, shown in a dialog until dismissed. */
data class FriendRequestResult(val title: String, val message: String)
