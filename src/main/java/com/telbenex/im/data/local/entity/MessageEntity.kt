package com.telbenex.im.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import com.telbenex.im.domain.model.MessageKey

/**
 * A msgId is unique only together with type, conversation and sender, so the same msgId from two
 * senders gives two rows.
 */
@Entity(
    tableName = "messages",
    primaryKeys = ["conversationType", "convId", "fromUid", "msgId"],
    indices = [Index("convId", "timestamp"), Index("editRevision")],
)
data class MessageEntity(
    @ColumnInfo(defaultValue = "0")
    val localSeq: Long = 0,
    val msgId: String,
    val convId: Long,
    val fromUid: Long,
    val toUid: Long,
    val msgType: String,
    val payload: String,
    // Conversation ids below 100,000,000 are treated as groups.
    val conversationType: String = if (convId < 100_000_000L) "GROUP" else "PRIVATE",
    @ColumnInfo(defaultValue = "0")
    val editRevision: Int = 0,
    @ColumnInfo(defaultValue = "0")
    val editedAt: Long = 0,
    val timestamp: Long,
    val status: String = "received",
    @ColumnInfo(defaultValue = "0")
    val deleted: Boolean = false,
    val replyTo: String? = null,
) {
    /**
     * Built from exactly the four primary key columns, so equal keys mean the same row.
     */
    val key: MessageKey
        get() = MessageKey(
            conversationType = conversationType,
            convId = convId,
            fromUid = fromUid,
            msgId = msgId,
        )
}
