package com.telbenex.im.core.network

import com.telbenex.im.data.local.entity.GroupEntity

/**
 * One row of group/list. Every field has a default, so a missing key reads as its default.
 */
data class GroupDto(
    val groupId: Long = 0,
    val name: String? = null,
    val avatar: String? = null,
    val ownerId: Long = 0,
    val notice: String? = null,
    val memberCount: Int = 0,
    val createdAt: Long = 0,
    val updatedAt: Long = 0
) {
    // A missing member count falls back to 1, as for the untyped group list.
    fun toEntity() = GroupEntity(
        groupId = groupId,
        name = name.orEmpty(),
        avatar = avatar,
        ownerId = ownerId,
        notice = notice,
        memberCount = memberCount.takeIf { it > 0 } ?: 1,
        createdAt = createdAt,
        updatedAt = updatedAt,
    )
}
