package com.telbenex.im.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity

/**
 * One row per user per group, since a second insert for the same pair hits the key; group_id leads
 * the key, so member lists by group need no index of their own.
 */
@Entity(
    tableName = "im_group_member_local",
    primaryKeys = ["group_id", "user_id"],
)
data class GroupMemberEntity(
    @ColumnInfo("group_id") val groupId: Long,
    @ColumnInfo("user_id") val userId: Long,
    val nickname: String = "",
    val avatar: String? = null,
    val role: Int = 0,
    @ColumnInfo("mute_until") val muteUntil: Long? = null,
    @ColumnInfo("joined_at") val joinedAt: Long = 0,
    val deleted: Boolean = false,
    @ColumnInfo("user_status") val userStatus: Int? = null,
    @ColumnInfo("user_deleted", defaultValue = "0") val userDeleted: Boolean = false,
    @ColumnInfo("public_nickname", defaultValue = "") val publicNickname: String = "",
    @ColumnInfo(defaultValue = "") val username: String = "",
    @ColumnInfo(defaultValue = "") val remark: String = "",
)
