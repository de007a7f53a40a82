/*
 * Migration 3 to 4 adds the same account-status columns to group members. user_status is nullable,
 * and user_deleted starts at 0 for existing rows.
 */
package com.telbenex.im.data.local

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

val GROUP_MEMBER_ACCOUNT_MIGRATION = object : Migration(3, 4) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE im_group_member_local ADD COLUMN user_status INTEGER")
        db.execSQL("ALTER TABLE im_group_member_local ADD COLUMN user_deleted INTEGER NOT NULL DEFAULT 0")
    }
}
