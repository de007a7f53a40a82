/*
 * Holds one friend row for Room in im_friend_local.
 */
package com.telbenex.im.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity

/**
 * The key is the pair (owner_id, friend_id), so one friendId may appear once under each ownerId.
 * The schema default of 0 for user_deleted applies to inserts that omit that column.
 */
@Entity(tableName = "im_friend_local", primaryKeys = ["owner_id", "friend_id"])
data class FriendEntity(
    @ColumnInfo("owner_id")
    val ownerId: Long,
    @ColumnInfo("friend_id")
    val friendId: Long,
    val name: String = "",
    val remark: String? = null,
    val avatar: String? = null,
    val status: Int = 1,
    @ColumnInfo("created_at")
    val createdAt: Long = 0L,
    val deleted: Boolean = false,
    @ColumnInfo("user_status")
    val userStatus: Int? = null,
    @ColumnInfo("user_deleted", defaultValue = "0")
    val userDeleted: Boolean = false
)
