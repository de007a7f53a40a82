/*
 * Declares the Room queries for the conversations table. Both listings put pinned conversations
 * first, then order by updatedAt with the newest first, and observeAll() emits again as the table
 * changes. The partial updates change a few columns by convId or targetId. Several of them raise
 * updatedAt with MAX, so an older timestamp never moves it backwards.
 */
package com.telbenex.im.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import com.telbenex.im.data.local.entity.ConversationEntity

import kotlinx.coroutines.flow.Flow

@Dao
interface ConversationDao {
    /**
     * pinned DESC puts true, stored as 1, before false, stored as 0, so a pinned chat from last
     * week sorts above an unpinned one from today.
     */
    @Query("SELECT * FROM conversations ORDER BY pinned DESC, updatedAt DESC")
    fun observeAll(): Flow<List<ConversationEntity>>

    @Query("SELECT * FROM conversations ORDER BY pinned DESC, updatedAt DESC")
    suspend fun listAll(): List<ConversationEntity>

    @Query("SELECT * FROM conversations WHERE convId = :convId")
    suspend fun findById(convId: Long): ConversationEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: ConversationEntity)

    /**
     * REPLACE deletes any row with a conflicting key and inserts the new item whole, so no column
     * of the old row is kept.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(items: List<ConversationEntity>)

    @Query("DELETE FROM conversations WHERE convId = :convId")
    suspend fun deleteById(convId: Long)

    @Query("DELETE FROM conversations")
    suspend fun clearAll()

    @Query("UPDATE conversations SET unread = 0 WHERE convId = :convId")
    suspend fun clearUnread(convId: Long)

    /**
     * Empties the preview and read state but keeps the row. If the stored updatedAt is 5000,
     * passing 4000 leaves it at 5000, while passing 6000 sets it to 6000.
     */
    @Query("UPDATE conversations SET lastSeq = NULL, lastMessageId = NULL, lastFromUid = NULL, previewUiType = NULL, previewText = NULL, unread = 0, lastReadSeq = NULL, updatedAt = MAX(updatedAt, :updatedAt) WHERE convId = :convId")
    suspend fun clearPreview(convId: Long, updatedAt: Long = System.currentTimeMillis())

    @Query("UPDATE conversations SET pinned = :pinned, updatedAt = MAX(updatedAt, :updatedAt) WHERE convId = :convId")
    suspend fun updatePinned(convId: Long, pinned: Boolean, updatedAt: Long = System.currentTimeMillis())

    @Query("UPDATE conversations SET muted = :mute, updatedAt = MAX(updatedAt, :updatedAt) WHERE convId = :convId")
    suspend fun updateMute(convId: Long, mute: Boolean, updatedAt: Long = System.currentTimeMillis())

    /**
     * Matches on targetId, so every conversation row with that target gets the new name.
     */
    @Query("UPDATE conversations SET groupName = :name WHERE targetId = :targetId")
    suspend fun updateGroupName(targetId: Long, name: String, updatedAt: Long = System.currentTimeMillis())

    @Query("UPDATE conversations SET groupAvatar = :avatar WHERE targetId = :targetId")
    suspend fun updateGroupAvatar(targetId: Long, avatar: String, updatedAt: Long = System.currentTimeMillis())

    @Query("UPDATE conversations SET burnSeconds = :seconds, updatedAt = MAX(updatedAt, :updatedAt) WHERE convId = :convId")
    suspend fun updateBurnSeconds(convId: Long, seconds: Int, updatedAt: Long = System.currentTimeMillis())
}
