/*
 * Declares Room queries over two key-value tables: chat_feature_state, whose string keys are
 * grouped by prefixes such as burn: and pending-read:, and message_mutation. Both inserts replace
 * any existing row with the same key, so put() and putMutation() act as both insert and update.
 */
package com.telbenex.im.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import com.telbenex.im.data.local.entity.ChatFeatureState
import com.telbenex.im.data.local.entity.MessageMutationEntity

import kotlinx.coroutines.flow.Flow

@Dao
interface ChatFeatureDao {
    @Query("SELECT value FROM chat_feature_state WHERE `key` = :key")
    suspend fun get(key: String): String?

    @Query("SELECT value FROM chat_feature_state WHERE `key` = :key")
    fun observe(key: String): Flow<String?>

    /**
     * substr from position 1 with length 5 is a prefix test: burn:abc matches, while xburn:abc
     * does not.
     */
    @Query("SELECT * FROM chat_feature_state WHERE substr(`key`, 1, 5) = 'burn:'")
    fun observeBurnDeadlines(): Flow<List<ChatFeatureState>>

    /**
     * 13 is the length of pending-read:, and the results come back sorted by key text.
     */
    @Query("SELECT * FROM chat_feature_state WHERE substr(`key`, 1, 13) = 'pending-read:' ORDER BY `key`")
    suspend fun pendingReads(): List<ChatFeatureState>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun put(state: ChatFeatureState)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun putMutation(mutation: MessageMutationEntity)

    @Query("SELECT * FROM message_mutation WHERE `key` = :key")
    suspend fun mutation(key: String): MessageMutationEntity?

    @Query("DELETE FROM chat_feature_state WHERE `key` = :key")
    suspend fun remove(key: String)
}
