/*
 * Declares the queries for local groups (im_group_local) and their members
 * (im_group_member_local). Both tables use a deleted flag for soft removal. One query reads im_msg
 * to find members who have sent group messages.
 */
package com.telbenex.im.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.telbenex.im.data.local.entity.GroupEntity
import com.telbenex.im.data.local.entity.GroupMemberEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface GroupDao {
    /**
     * Groups changed most recently come first. Among groups with equal updated_at, the newest
     * created comes first.
     */
    @Query("SELECT * FROM im_group_local WHERE deleted = 0 ORDER BY updated_at DESC, created_at DESC")
    fun observeGroups(): Flow<List<GroupEntity>>

    @Query("SELECT * FROM im_group_local WHERE id = :groupId AND deleted = 0 LIMIT 1")
    fun observeGroup(groupId: Long): Flow<GroupEntity?>

    @Query("SELECT * FROM im_group_local WHERE id = :groupId AND deleted = 0 LIMIT 1")
    suspend fun findGroup(groupId: Long): GroupEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: GroupEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(items: List<GroupEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertMembers(items: List<GroupMemberEntity>)

    /**
     * Lists members in join order. id breaks ties between equal joined_at values, so the order is
     * stable.
     */
    @Query("SELECT * FROM im_group_member_local WHERE group_id = :groupId AND deleted = 0 ORDER BY joined_at ASC, id ASC")
    fun observeMembers(groupId: Long): Flow<List<GroupMemberEntity>>

    @Query("SELECT * FROM im_group_member_local WHERE group_id = :groupId AND user_id = :userId AND deleted = 0 LIMIT 1")
    suspend fun findMember(groupId: Long, userId: Long): GroupMemberEntity?

    @Query("SELECT * FROM im_group_member_local WHERE user_id = :userId COLLATE NOCASE AND (nickname IS NOT NULL OR username IS NOT NULL OR mobile IS NOT NULL OR avatar IS NOT NULL) ORDER BY updated_at DESC LIMIT 1")
    suspend fun knownMemberAccount(userId: Long): GroupMemberEntity?

    @Query("SELECT * FROM im_group_member_local WHERE deleted = 0 AND user_id IN (SELECT sender_id FROM im_msg WHERE deleted = 0 AND conv_type = 'group') ORDER BY updated_at ASC")
    fun observeConversationSenders(): Flow<List<GroupMemberEntity>>

    /**
     * Marks only the group row. Its members stay visible until markMembersDeleted is called for
     * the same groupId.
     */
    @Query("UPDATE im_group_local SET deleted = 1 WHERE id = :groupId")
    suspend fun markGroupDeleted(groupId: Long)

    /**
     * Matches by user_id in every group and ignores the deleted flag, so one call updates every
     * membership row of that user.
     */
    @Query("UPDATE im_group_member_local SET status=:status,user_deleted=:userDeleted WHERE user_id=:userId")
    suspend fun updateAccount(userId: Long, status: Int?, userDeleted: Boolean)

    @Query("UPDATE im_group_member_local SET deleted = 1 WHERE group_id = :groupId")
    suspend fun markMembersDeleted(groupId: Long)

    /**
     * An empty activeIds gives NOT IN (). SQLite treats that as true for every row, so every group
     * is marked deleted.
     */
    @Query("UPDATE im_group_local SET deleted = 1 WHERE id NOT IN (:activeIds)")
    suspend fun markMissingGroupsDeleted(activeIds: List<Long>)

    @Query("SELECT * FROM im_group_local WHERE deleted = 0 ORDER BY updated_at DESC, created_at DESC")
    suspend fun listAllGroups(): List<GroupEntity>

    @Query("SELECT * FROM im_group_member_local")
    suspend fun listAllMembers(): List<GroupMemberEntity>

    @Query("SELECT * FROM im_group_member_local WHERE group_id = :groupId AND deleted = 0 ORDER BY joined_at ASC, id ASC")
    suspend fun listMembers(groupId: Long): List<GroupMemberEntity>

    @Query("DELETE FROM im_group_local")
    suspend fun clearGroups()

    @Query("DELETE FROM im_group_member_local")
    suspend fun clearMembers()
}
