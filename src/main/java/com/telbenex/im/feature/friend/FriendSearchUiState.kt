/*
 * Immutable snapshot of friend search: keyword, progress, whether searched, results and error
 * message.
 */
package com.telbenex.im.feature.friend

import com.telbenex.im.domain.model.User

data class FriendSearchUiState(
    val keyword: String = "",
    val loading: Boolean = false,
    val searched: Boolean = false,
    val results: List<User> = emptyList(),
    val error: String? = null
)
