/*
 * Describes one user's membership in a group, with role, optional mute time and display names;
 * defaulted fields may be omitted when constructing.
 */
package com.telbenex.im.domain.model

data class GroupMember(
    val groupId: Long,
    val userId: Long,
    val nickname: String,
    val avatar: String?,
    val role: Int,
    val muteUntil: Long?,
    val userStatus: Int? = null,
    val userDeleted: Boolean = false,
    val publicNickname: String = "",
    val username: String = "",
    val remark: String = ""
) {
    /**
     * Derived on each access from userStatus and userDeleted, so a copy with new values reflects
     * them; it takes no part in equality.
     */
    val accountStatusLabel: String?
        get() = accountStatusLabel(userStatus, userDeleted)
}
