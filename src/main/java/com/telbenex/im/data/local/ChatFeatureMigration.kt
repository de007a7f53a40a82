/*
 * Room migration from schema 1 to 2. It tags messages with a conversation type, adds edit columns,
 * and widens message uniqueness. It also creates feature-state and mutation tables, then copies
 * existing deletions into mutations.
 */
package com.telbenex.im.data.local

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

val CHAT_FEATURE_MIGRATION = object : Migration(1, 2) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE im_message_local ADD COLUMN conversation_type TEXT NOT NULL DEFAULT 'PRIVATE'")
        db.execSQL("ALTER TABLE im_message_local ADD COLUMN edit_revision INTEGER NOT NULL DEFAULT 0")
        db.execSQL("ALTER TABLE im_message_local ADD COLUMN edited_at INTEGER NOT NULL DEFAULT 0")
        // Every row starts as PRIVATE. Rows with conv_id below 100000000, or in a type 2
        // conversation, become GROUP.
        db.execSQL(
            "UPDATE im_message_local SET conversation_type = 'GROUP' " +
                "WHERE conv_id < 100000000 OR conv_id IN " +
                "(SELECT conv_id FROM im_conversation_local WHERE type = 2)",
        )
        // The old index must go first, so one msg_id may repeat across conversation types,
        // conversations or senders.
        db.execSQL("DROP INDEX IF EXISTS index_im_message_local_msg_id")
        db.execSQL(
            "CREATE UNIQUE INDEX index_im_message_local_conversation_type_conv_id_from_uid_msg_id " +
                "ON im_message_local(conversation_type,conv_id,from_uid,msg_id)",
        )
        db.execSQL("CREATE TABLE IF NOT EXISTS chat_feature_state (`key` TEXT NOT NULL PRIMARY KEY, value TEXT NOT NULL)")
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS message_mutation (`key` TEXT NOT NULL PRIMARY KEY, " +
                "revision INTEGER NOT NULL, editedAt INTEGER NOT NULL, patch TEXT NOT NULL, deleted INTEGER NOT NULL)",
        )
        // Keys take the form type:conv_id:from_uid:msg_id, for example PRIVATE:42:7:abc. The row
        // gets revision 0, editedAt 0, an empty patch and deleted 1, and OR IGNORE skips keys
        // already present.
        db.execSQL(
            "INSERT OR IGNORE INTO message_mutation SELECT conversation_type || ':' || conv_id || ':' || from_uid || ':' || msg_id,0,0,'',1 " +
                "FROM im_message_local WHERE deleted = 1",
        )
    }
}
