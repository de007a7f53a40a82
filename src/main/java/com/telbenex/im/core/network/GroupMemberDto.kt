package com.telbenex.im.core.network

import com.telbenex.im.data.local.entity.GroupMemberEntity

/**
 * One row of group/members. Every field has a default, so a missing key reads as its default.
 */
data class GroupMemberDto(
    val groupId: Long = 0,
    val userId: Long = 0,
    val nickname: String? = null,
    val avatar: String? = null,
    val role: Int = 0,
    val muteUntil: Long? = null,
    val joinedAt: Long = 0,
    val userStatus: Int? = null,
    val userDeleted: Boolean = false,
    val publicNickname: String? = null,
    val username: String? = null,
    val remark: String? = null
) {
    fun toEntity() = GroupMemberEntity(
        groupId = groupId,
        userId = userId,
        nickname = nickname.orEmpty(),
        avatar = avatar,
        role = role,
        // Zero or less means not muted.
        muteUntil = muteUntil?.takeIf { it > 0 },
        joinedAt = joinedAt,
        userStatus = userStatus,
        userDeleted = userDeleted,
        publicNickname = publicNickname.orEmpty(),
        username = username.orEmpty(),
        remark = remark.orEmpty(),
    )
}
