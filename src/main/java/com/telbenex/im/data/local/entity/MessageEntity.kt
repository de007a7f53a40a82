package com.telbenex.im.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import com.telbenex.im.domain.model.MessageKey

/**
 * A msgId is unique only together with type, conversation and sender (the unique index), so the
 * same msgId from two senders gives two rows; local_seq numbers the rows in arrival order.
 */
@Entity(
    tableName = "im_message_local",
    indices = [
        Index("conversation_type", "conv_id", "from_uid", "msg_id", unique = true),
        Index("conv_id", "timestamp"),
    ],
)
data class MessageEntity(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo("local_seq")
    val localSeq: Long = 0,
    @ColumnInfo("msg_id") val msgId: String,
    @ColumnInfo("conv_id") val convId: Long,
    @ColumnInfo("from_uid") val fromUid: Long,
    @ColumnInfo("to_uid") val toUid: Long,
    @ColumnInfo("msg_type") val msgType: String,
    val payload: String,
    // Conversation ids below 100,000,000 are treated as groups.
    @ColumnInfo("conversation_type", defaultValue = "PRIVATE")
    val conversationType: String = if (convId < 100_000_000L) "GROUP" else "PRIVATE",
    @ColumnInfo("edit_revision", defaultValue = "0")
    val editRevision: Int = 0,
    @ColumnInfo("edited_at", defaultValue = "0")
    val editedAt: Long = 0,
    val timestamp: Long,
    val status: String = "received",
    val deleted: Boolean = false,
    @ColumnInfo("reply_to") val replyTo: String? = null,
) {
    /**
     * Built from exactly the four unique-index columns, so equal keys mean the same row.
     */
    val key: MessageKey
        get() = MessageKey(
            type = conversationType,
            convId = convId,
            fromUid = fromUid,
            msgId = msgId,
        )
}
