package com.telbenex.im.feature.contacts

import com.telbenex.im.domain.model.Group
import com.telbenex.im.domain.model.User

/**
 * 联系人页面的 UI 状态。
 */
data class ContactsUiState(
    val friends: List<User> = emptyList(),
    val groups: List<Group> = emptyList(),
    val refreshing: Boolean = false,
    val error: String? = null,
    val myUid: Long = 0L,
    val operating: Boolean = false,
)
