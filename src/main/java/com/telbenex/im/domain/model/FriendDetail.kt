/*
 * Holds a user's profile and friendship fields, and derives a name to show.
 */
package com.telbenex.im.domain.model

data class FriendDetail(
    val userId: Long,
    val username: String,
    val nickname: String,
    val avatar: String?,
    val remark: String?,
    val isFriend: Boolean,
    val status: Int,
    val userStatus: Int? = null,
    val userDeleted: Boolean = false,
) {
    /**
     * A blank remark falls through to nickname, then to username; remark " " with nickname ""
     * shows username.
     */
    val displayName: String
        get() = remark?.takeIf { it.isNotBlank() } ?: nickname.ifBlank { username }
    val accountStatusLabel: String?
        get() = accountStatusLabel(userStatus, userDeleted)
}
