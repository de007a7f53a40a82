/*
 * Holds the new-friend screen's state: loading flag, requests, in-flight request ids and message.
 */
package com.telbenex.im.feature.friend

import com.telbenex.im.domain.model.FriendRequest

data class NewFriendUiState(
    val loading: Boolean = true,
    val requests: List<FriendRequest> = emptyList(),
    val workingRequestIds: Set<Long> = emptySet(),
    val message: String? = null,
)
