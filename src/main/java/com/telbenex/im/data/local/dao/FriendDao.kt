/*
 * Declares the queries for a per-owner friend list in im_friend_local. Removal is soft: rows are
 * set to deleted = 1, and the observe and find queries leave them out. listAll and clearAll act on
 * every row of every owner.
 */
package com.telbenex.im.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.telbenex.im.data.local.entity.FriendEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface FriendDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(items: List<FriendEntity>)

    /**
     * Sorts by remark when it is non-null and by name otherwise, ignoring case. A friend with
     * remark "bob" comes before one named "Carol" who has no remark.
     */
    @Query("SELECT * FROM im_friend_local WHERE owner_id = :ownerId AND deleted = 0 ORDER BY COALESCE(remark, name) COLLATE NOCASE ASC")
    fun observeFriends(ownerId: Long): Flow<List<FriendEntity>>

    @Query("SELECT * FROM im_friend_local")
    suspend fun listAll(): List<FriendEntity>

    @Query("SELECT * FROM im_friend_local WHERE owner_id = :ownerId AND friend_id = :friendId AND deleted = 0 LIMIT 1")
    suspend fun findById(ownerId: Long, friendId: Long): FriendEntity?

    @Query("UPDATE im_friend_local SET user_status=:status,user_deleted=:userDeleted WHERE owner_id=:owner AND friend_id=:userId")
    suspend fun updateAccount(owner: Long, userId: Long, status: Int?, userDeleted: Boolean)

    @Query("UPDATE im_friend_local SET deleted = 1 WHERE owner_id = :ownerId AND friend_id = :friendId")
    suspend fun markDeleted(ownerId: Long, friendId: Long)

    @Query("UPDATE im_friend_local SET deleted = 1 WHERE owner_id = :ownerId AND friend_id NOT IN (:activeIds)")
    suspend fun markMissingDeleted(ownerId: Long, activeIds: List<Long>)

    @Query("DELETE FROM im_friend_local")
    suspend fun clearAll()
}
