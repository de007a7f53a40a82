/*
 * Holds one conversation row for Room in im_conversation_local. Only the four identifying and type
 * fields must be supplied. The rest default to an empty preview of type "text", zero timestamps
 * and counts, and false flags.
 */
package com.telbenex.im.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity

/**
 * Keyed by conv_id alone: each account opens its own database file (TelbenexDatabase.open), so a
 * conversation has one row per file.
 */
@Entity(
    tableName = "im_conversation_local",
    primaryKeys = ["conv_id"],
)
/**
 * Inserting a second row with the same convId conflicts with the existing row. lastMsgStatus,
 * lastFromUid and avatar are the only nullable columns, and each defaults to NULL.
 */
data class ConversationEntity(
    @ColumnInfo("conv_id")
    val convId: Long,
    val type: Int,
    @ColumnInfo("owner_uid")
    val ownerUid: Long,
    @ColumnInfo("target_id")
    val targetId: Long,
    @ColumnInfo("last_msg")
    val lastMsg: String = "",
    @ColumnInfo("last_msg_type")
    val lastMsgType: String = "text",
    @ColumnInfo("last_msg_status")
    val lastMsgStatus: String? = null,
    @ColumnInfo("last_from_uid")
    val lastFromUid: Long? = null,
    @ColumnInfo("last_msg_at")
    val lastMsgAt: Long = 0L,
    @ColumnInfo("updated_at")
    val updatedAt: Long = 0L,
    val unread: Int = 0,
    val mute: Boolean = false,
    val pinned: Boolean = false,
    val name: String = "",
    val avatar: String? = null,
    @ColumnInfo("burn_seconds")
    val burnSeconds: Int = 0
)
