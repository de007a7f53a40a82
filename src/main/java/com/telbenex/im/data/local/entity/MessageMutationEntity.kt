package com.telbenex.im.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Keyed by one string, unlike messages; defaults make a bare row mean revision 0, empty patch, not
 * deleted.
 */
@Entity(tableName = "message_mutations")
data class MessageMutationEntity(
    @PrimaryKey val key: String,
    @ColumnInfo(defaultValue = "0") val revision: Int = 0,
    @ColumnInfo(defaultValue = "0") val editedAt: Long = 0,
    @ColumnInfo(defaultValue = "") val patch: String = "",
    @ColumnInfo(defaultValue = "0") val deleted: Boolean = false,
)
