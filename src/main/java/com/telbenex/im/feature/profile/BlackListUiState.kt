/*
 * Screen state holding the users, a loading flag, the busy user's id and a message.
 */
package com.telbenex.im.feature.profile

import com.telbenex.im.domain.model.User

data class BlackListUiState(
    val users: List<User> = emptyList(),
    val loading: Boolean = false,
    val workingUserId: Long? = null,
    val message: String? = null,
)
