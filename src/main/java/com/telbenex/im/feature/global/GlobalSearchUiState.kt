/*
 * One immutable snapshot of the search screen: raw keyword, matched friends and groups, loading
 * flag.
 */
package com.telbenex.im.feature.global

import com.telbenex.im.domain.model.Group
import com.telbenex.im.domain.model.User

data class GlobalSearchUiState(
    val keyword: String = "",
    val friends: List<User> = emptyList(),
    val groups: List<Group> = emptyList(),
    val loading: Boolean = false,
)
