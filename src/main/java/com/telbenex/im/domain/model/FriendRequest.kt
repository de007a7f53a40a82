/*
 * Holds one friend request between two user ids, with content, status, a nickname, an optional
 * avatar and optional account state.
 */
package com.telbenex.im.domain.model

data class FriendRequest(
    val id: Long,
    val fromId: Long,
    val toId: Long,
    val content: String,
    val status: Int,
    val nickname: String,
    val avatar: String?,
    val userStatus: Int? = null,
    val userDeleted: Boolean = false
) {
    /**
     * Computed on every read from userStatus and userDeleted; declared in the body, it is left out
     * of equals, hashCode and copy.
     */
    val accountStatusLabel: String?
        get() = accountStatusLabel(userStatus, userDeleted)
}
