/*
 * Migration 4 to 5 adds three identity text columns to group members. Each is non-null and holds
 * an empty string for existing rows, since SQLite needs a default to add a NOT NULL column.
 */
package com.telbenex.im.data.local

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

val GROUP_MEMBER_IDENTITY_MIGRATION = object : Migration(4, 5) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE im_group_member_local ADD COLUMN public_nickname TEXT NOT NULL DEFAULT ''")
        db.execSQL("ALTER TABLE im_group_member_local ADD COLUMN username TEXT NOT NULL DEFAULT ''")
        db.execSQL("ALTER TABLE im_group_member_local ADD COLUMN remark TEXT NOT NULL DEFAULT ''")
    }
}
