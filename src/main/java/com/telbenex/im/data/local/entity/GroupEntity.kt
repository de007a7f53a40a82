/*
 * Holds one group row for Room in im_group_local.
 */
package com.telbenex.im.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * group_id alone is the key. name is the only non-key field without a default. memberCount starts
 * at 1, and timestamps start at 0.
 */
@Entity(tableName = "im_group_local")
data class GroupEntity(
    @PrimaryKey
    @ColumnInfo("group_id")
    val groupId: Long,
    val name: String,
    val avatar: String? = null,
    @ColumnInfo("owner_id")
    val ownerId: Long = 0L,
    val notice: String? = null,
    @ColumnInfo("member_count")
    val memberCount: Int = 1,
    @ColumnInfo("created_at")
    val createdAt: Long = 0L,
    @ColumnInfo("updated_at")
    val updatedAt: Long = 0L,
    val deleted: Boolean = false
)
