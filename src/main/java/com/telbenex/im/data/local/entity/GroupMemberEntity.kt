package com.telbenex.im.data.local.entity

import androidx.room.Entity
import androidx.room.Index

/**
 * One row per user per group, since a second insert for the same pair hits the key; the groupId
 * index serves member lists by group.
 */
@Entity(
    tableName = "group_members",
    primaryKeys = ["groupId", "userId"],
    indices = [Index("groupId")],
)
data class GroupMemberEntity(
    val groupId: Long,
    val userId: Long,
    val nickname: String = "",
    val avatar: String? = null,
    val role: Int = 0,
    val muteUntil: Long? = null,
    val joinedAt: Long = 0,
    val deleted: Boolean = false,
    val userStatus: Int? = null,
    val userDeleted: Boolean = false,
    val publicNickname: String = "",
    val username: String = "",
    val remark: String = "",
)
