/*
 * Keeps one Room database open per logged-in user id and hands out a shared instance of it. open()
 * returns the cached database when it already belongs to the requested uid. Otherwise it closes
 * the previous one under the companion lock and builds a new file named after the uid, with the
 * four listed migrations. close() drops the instance and resets the uid to 0, so the next open()
 * builds the database again.
 */
package com.telbenex.im.data.local

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

import com.telbenex.im.data.local.dao.ChatFeatureDao
import com.telbenex.im.data.local.dao.ConversationDao
import com.telbenex.im.data.local.dao.FriendDao
import com.telbenex.im.data.local.dao.GroupDao
import com.telbenex.im.data.local.dao.MessageDao
import com.telbenex.im.data.local.entity.ChatFeatureState
import com.telbenex.im.data.local.entity.ConversationEntity
import com.telbenex.im.data.local.entity.FriendEntity
import com.telbenex.im.data.local.entity.GroupEntity
import com.telbenex.im.data.local.entity.GroupMemberEntity
import com.telbenex.im.data.local.entity.MessageEntity
import com.telbenex.im.data.local.entity.MessageMutationEntity

/**
 * When this version is raised, open() needs a migration for it, or Room cannot open files written
 * at the older version.
 */
@Database(
    entities = [ConversationEntity::class, MessageEntity::class, FriendEntity::class, GroupEntity::class, GroupMemberEntity::class, ChatFeatureState::class, MessageMutationEntity::class],
    version = 5,
    exportSchema = false,
)
@TypeConverters(Converters::class)
abstract class TelbenexDatabase : RoomDatabase() {
    abstract fun conversationDao(): ConversationDao
    abstract fun messageDao(): MessageDao
    abstract fun friendDao(): FriendDao
    abstract fun groupDao(): GroupDao
    abstract fun featureDao(): ChatFeatureDao

    companion object {
        @Volatile private var instance: TelbenexDatabase? = null
        @Volatile private var currentUid: Long = 0L

        fun open(context: Context, uid: Long): TelbenexDatabase {
            // 0 is the "closed" marker in currentUid, so only positive ids may own a database.
            require(uid > 0) { "Open database after login only." }
            // The uid is read before the instance because open() publishes the instance first.
            val existingUid = currentUid
            val existing = instance
            // A repeat call for the same user returns the cached database without taking the lock.
            if (existing != null && existingUid == uid) return existing
            synchronized(this) {
                val sameUser = instance
                // Checked again under the lock because another thread may have opened this uid in
                // the meantime.
                if (sameUser != null && currentUid == uid) return sameUser
                // A different user's database is closed before the new file is built; for example,
                // uid 42 then gets its own file ending in _42.db.
                instance?.close()
                return Room.databaseBuilder(context.applicationContext, TelbenexDatabase::class.java, "im_baolitu_local_${uid}.db")
                    .addMigrations(
                        CHAT_FEATURE_MIGRATION,
                        FRIEND_ACCOUNT_STATUS_MIGRATION,
                        GROUP_MEMBER_ACCOUNT_MIGRATION,
                        GROUP_MEMBER_IDENTITY_MIGRATION,
                    )
                    .build()
                    .also { instance = it; currentUid = uid }
            }
        }

        fun close() = synchronized(this) { instance?.close(); instance = null; currentUid = 0L }
    }
}
