/*
 * Stores message changes as Room rows: a revision number, edit time, patch text and deletion flag.
 */
package com.telbenex.im.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Keyed by one string, so each key holds at most one row.
 */
@Entity(tableName = "message_mutation")
data class MessageMutationEntity(
    @PrimaryKey val key: String,
    val revision: Int = 0,
    val editedAt: Long = 0,
    val patch: String = "",
    val deleted: Boolean = false,
)
