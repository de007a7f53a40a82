/*
 * Maps a MessageEntity onto a Room insert statement for im_message_local. Room calls createQuery
 * for the SQL, then bind once per entity to fill the fourteen parameters in the order the columns
 * are listed.
 */
package com.telbenex.im.data.local.dao

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

import com.telbenex.im.data.local.entity.MessageEntity

class MessageEntityInsertAdapter : EntityInsertAdapter<MessageEntity>() {
    /**
     * INSERT OR REPLACE deletes any row whose key conflicts with the new one before inserting.
     * nullif turns a localSeq of 0 into NULL; any other value, such as 42, is stored unchanged.
     */
    override fun createQuery(): String =
        "INSERT OR REPLACE INTO `im_message_local` (`local_seq`,`msg_id`,`conv_id`,`from_uid`,`to_uid`,`msg_type`,`payload`,`conversation_type`,`edit_revision`,`edited_at`,`timestamp`,`status`,`deleted`,`reply_to`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?)"

    override fun bind(statement: SQLiteStatement, entity: MessageEntity) {
        // Indexes are 1-based and must follow the column list, so reordering columns means
        // renumbering these calls.
        statement.bindLong(1, entity.localSeq)
        statement.bindText(2, entity.msgId)
        statement.bindLong(3, entity.convId)
        statement.bindLong(4, entity.fromUid)
        statement.bindLong(5, entity.toUid)
        statement.bindText(6, entity.msgType)
        statement.bindText(7, entity.payload)
        statement.bindText(8, entity.conversationType)
        statement.bindLong(9, entity.editRevision.toLong())
        statement.bindLong(10, entity.editedAt)
        statement.bindLong(11, entity.timestamp)
        statement.bindText(12, entity.status)
        // The Boolean is stored as integer 1 or 0.
        statement.bindLong(13, if (entity.deleted) 1L else 0L)
        // Reading it into a local value lets Kotlin smart-cast it to non-null. A null replyTo is
        // written as SQL NULL.
        val replyTo = entity.replyTo
        if (replyTo == null) {
            statement.bindNull(14)
        } else {
            statement.bindText(14, replyTo)
        }
    }
}
