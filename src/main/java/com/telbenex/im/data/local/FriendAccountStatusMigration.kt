/*
 * Migration 2 to 3 adds account-status columns to friends. user_status stays nullable, while
 * user_deleted is 0 for existing rows.
 */
package com.telbenex.im.data.local

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

val FRIEND_ACCOUNT_STATUS_MIGRATION = object : Migration(2, 3) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE im_friend_local ADD COLUMN user_status INTEGER")
        db.execSQL("ALTER TABLE im_friend_local ADD COLUMN user_deleted INTEGER NOT NULL DEFAULT 0")
    }
}
