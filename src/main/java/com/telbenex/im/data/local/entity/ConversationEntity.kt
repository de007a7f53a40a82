package com.telbenex.im.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index

/**
 * The composite key allows one row per conv_id for each owner, so the same conversation can exist
 * under several accounts. The index covers per-owner queries that filter or sort by last_msg_at.
 */
@Entity(
    tableName = "im_conversation_local",
    primaryKeys = ["owner_uid", "conv_id"],
    indices = [Index(value = ["owner_uid", "last_msg_at"])]
)
data class ConversationEntity(
    @ColumnInfo("conv_id")
    val convId: Long,
    val type: Int,
    @ColumnInfo("owner_uid")
    val ownerUid: Long,
    @ColumnInfo("target_id")
    val targetId: Long,
    @ColumnInfo("last_msg", defaultValue = "")
    val lastMsg: String = "",
    @ColumnInfo("last_msg_type", defaultValue = "text")
    val lastMsgType: String = "text",
    @ColumnInfo("last_msg_status")
    val lastMsgStatus: String? = null,
    @ColumnInfo("last_from_uid")
    val lastFromUid: Long? = null,
    @ColumnInfo("last_msg_at", defaultValue = "0")
    val lastMsgAt: Long = 0L,
    @ColumnInfo("updated_at", defaultValue = "0")
    val updatedAt: Long = 0L,
    val unread: Int = 0,
    val mute: Boolean = false,
    val pinned: Boolean = false,
    val name: String = "",
    val avatar: String? = null,
    @ColumnInfo("burn_seconds", defaultValue = "0")
    val burnSeconds: Int = 0
)
