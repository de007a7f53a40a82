/*
 * Declares the queries over the message table im_msg. Most reads skip rows with deleted = 1 and
 * sort by server_seq, then time, then id. A NULL server_seq is treated as 0, so unsequenced rows
 * sort as the oldest. Rows are matched by three different keys, id, msg_id and service_id, and
 * each query uses only the key it names. Several status updates can only keep or raise a status,
 * never lower it.
 */
package com.telbenex.im.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.telbenex.im.data.local.entity.MessageEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface MessageDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: MessageEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(items: List<MessageEntity>)

    /**
     * Newest first, capped at 500 unless a limit is given.
     */
    @Query("SELECT * FROM im_msg WHERE conv_id = :convId AND deleted = 0 ORDER BY COALESCE(server_seq, 0) DESC, time DESC, id DESC LIMIT :limit")
    suspend fun listByConversationDesc(convId: Long, limit: Int = 500): List<MessageEntity>

    @Query("SELECT * FROM im_msg WHERE conv_id = :convId AND deleted = 0 ORDER BY COALESCE(server_seq, 0) DESC, time DESC, id DESC")
    fun observeByConversation(convId: Long): Flow<List<MessageEntity>>

    /**
     * The inner query takes the newest limit rows. The outer query turns them back into
     * oldest-first order, so the window holds the latest messages in reading order.
     */
    @Query("""
        SELECT * FROM (
            SELECT * FROM im_msg
            WHERE conv_id = :convId AND deleted = 0
            ORDER BY COALESCE(server_seq, 0) DESC, time DESC, id DESC
            LIMIT :limit
        ) ORDER BY COALESCE(server_seq, 0) ASC, time ASC, id ASC
    """)
    fun observeWindow(convId: Long, limit: Int): Flow<List<MessageEntity>>

    /**
     * Counts messages after the position (seq, timestamp). For seq 10 and time 500, a row with seq
     * 11 counts, a row with seq 10 and time 600 counts, and a row with seq 9 does not.
     */
    @Query("SELECT COUNT(*) FROM im_msg WHERE conv_id=:convId AND deleted=0 AND(COALESCE(server_seq, 0)>:seq OR(COALESCE(server_seq, 0)=:seq AND time>:timestamp))")
    suspend fun windowSizeTo(convId: Long, timestamp: Long, seq: Long): Int

    /**
     * Returns null when the conversation has no live row with a server_seq.
     */
    @Query("SELECT MAX(server_seq) FROM im_msg WHERE conv_id = :convId AND deleted = 0 AND server_seq IS NOT NULL")
    suspend fun latestLocalSequence(convId: Long): Long?

    @Query("UPDATE im_msg SET reply_quote=:reply WHERE server_seq=:seq")
    suspend fun updateReply(seq: Long, reply: String)

    /**
     * Returns the live messages in the conversation that quote another message.
     */
    @Query("SELECT * FROM im_msg WHERE conv_id = :conv AND quote_msg_id IS NOT NULL AND deleted=0")
    suspend fun replies(conv: Long): List<MessageEntity>

    /**
     * Matches on msg_id, not on id.
     */
    @Query("SELECT *FROM im_msg WHERE conv_id = :convId AND msg_id IN (:ids)AND deleted=0")
    suspend fun replyOriginals(convId: Long, ids: List<String>): List<MessageEntity>

    /**
     * Returns the newest live message of type 'system' by time only, or null if there is none.
     */
    @Query("SELECT * FROM im_msg WHERE conv_id = :convId AND type = 'system' AND deleted = 0 ORDER BY time DESC LIMIT 1")
    fun observeLatestSystemNotice(convId: Long): Flow<MessageEntity?>

    /**
     * Matches on the id column and ignores the deleted flag.
     */
    @Query("SELECT * FROM im_msg WHERE id = :msgId LIMIT 1")
    suspend fun findIncludingDeleted(msgId: String): MessageEntity?

    @Query("SELECT * FROM im_msg WHERE conv_id=:convId AND(:firstPage OR COALESCE(server_seq, 0)<:beforeSeq OR(COALESCE(server_seq, 0)=:beforeSeq AND time<:beforeTime))AND deleted=0 AND type IN(:types)ORDER BY COALESCE(server_seq, 0) DESC, time DESC, id DESC LIMIT :limit")
    suspend fun searchCandidates(convId: Long, types: List<String>, firstPage: Boolean, beforeTime: Long, beforeSeq: Long, limit: Int): List<MessageEntity>

    /**
     * The keyword is joined into the LIKE pattern as it is. Any % or _ in it acts as a wildcard,
     * and SQLite LIKE ignores case for ASCII letters.
     */
    @Query("SELECT * FROM im_msg WHERE conv_id = :convId AND deleted = 0 AND type = 'text' AND content LIKE '%' || :keyword || '%' ORDER BY COALESCE(server_seq, 0) DESC, time DESC, id DESC LIMIT :limit")
    suspend fun searchTextMessages(convId: Long, keyword: String, limit: Int = 50): List<MessageEntity>

    /**
     * Returns image, video and file messages together, newest first.
     */
    @Query("SELECT * FROM im_msg WHERE conv_id=:convId AND deleted=0 AND type IN('image','video','file')ORDER BY COALESCE(server_seq, 0) DESC, time DESC, id DESC")
    fun observeImages(convId: Long): Flow<List<MessageEntity>>

    @Query("SELECT * FROM im_msg WHERE conv_id=:conv AND deleted=0 AND(:type IN(:keys))ORDER BY COALESCE(server_seq, 0) DESC, time DESC, id DESC")
    fun observePinnedMessages(conv: Long, type: String, keys: List<String>): Flow<List<MessageEntity>>

    /**
     * Leaves out the user's own messages and any row whose id starts with 'local', and returns
     * oldest first.
     */
    @Query("SELECT id FROM im_msg WHERE conv_id = :convId AND deleted = 0 AND sender_id != :myUid AND id NOT LIKE 'local%' ORDER BY COALESCE(server_seq, 0) ASC, time ASC, id ASC")
    suspend fun findUnreadMsgIds(convId: Long, myUid: Long): List<String>

    @Query("SELECT * FROM im_msg WHERE msg_id = :msgId AND deleted = 0 LIMIT 1")
    suspend fun findByMsgId(msgId: String): MessageEntity?

    @Query("SELECT * FROM im_msg WHERE msg_id = :id AND conv_id = :conv AND sender_id = :sender AND type = :type LIMIT 1")
    suspend fun findExact(type: String, conv: Long, sender: Long, id: String): MessageEntity?

    @Query("SELECT * FROM im_msg WHERE conv_id = :conv AND service_id = :id AND deleted = 0")
    suspend fun matching(conv: Long, id: String): List<MessageEntity>

    /**
     * Sets status 6 when the row has a service_id and 1 otherwise. Returns the number of rows
     * changed, which is 0 when nothing matches.
     */
    @Query("UPDATE im_msg SET status=CASE WHEN service_id IS NOT NULL THEN 6 ELSE 1 END WHERE msg_id = :id AND conv_id = :conv AND sender_id = :sender AND type = :type AND deleted=0")
    suspend fun failOutgoing(type: String, conv: Long, sender: Long, id: String): Int

    /**
     * AND binds tighter than OR here. A row qualifies if it has a server_seq and a status of 2, or
     * of 0 or 1 with no service_id. It also qualifies if it has status 0 or 3 and a service_id.
     * Every row must also be live and sent by the owner.
     */
    @Query("SELECT * FROM im_msg WHERE deleted=0 AND((status=2 OR (status IN (0,1) AND service_id IS NULL)) AND server_seq IS NOT NULL OR(status IN (0,3)AND service_id IS NOT NULL))AND sender_id=:owner ORDER BY time ASC,id ASC")
    suspend fun pendingOutgoing(owner: Long): List<MessageEntity>

    @Query("DELETE FROM im_msg WHERE msg_id = :id AND conv_id = :conv AND sender_id = :sender AND type = :type")
    suspend fun deleteExact(type: String, conv: Long, sender: Long, id: String)

    /**
     * Hard delete. Because NULL server_seq counts as 0, any through of 0 or more also removes
     * every unsequenced row.
     */
    @Query("DELETE FROM im_msg WHERE conv_id = :convId AND COALESCE(server_seq, 0) <= :through AND deleted = 0")
    suspend fun deleteConversationThrough(convId: Long, through: Long)

    /**
     * Removes every row of the conversation, including soft-deleted ones.
     */
    @Query("DELETE FROM im_msg WHERE conv_id = :convId")
    suspend fun deleteByConversation(convId: Long)

    /**
     * Matches on msg_id. updateStatus and softDeleteByMsgId match on id instead.
     */
    @Query("DELETE FROM im_msg WHERE msg_id = :msgId")
    suspend fun deleteByMsgId(msgId: String)

    /**
     * The current status is kept only when the new value is lower and the row is live, not a
     * 'recall' and does not have an id starting with 'local'. In every other case the new value is
     * written.
     */
    @Query("UPDATE im_msg SET status=CASE WHEN :status<COALESCE(status, 0)AND id NOT LIKE 'local%'AND type!='recall'AND deleted=0 THEN status ELSE :status END WHERE id = :msgId")
    suspend fun updateStatus(msgId: String, status: String)

    /**
     * Marks the row with the given id as deleted and leaves it in the table.
     */
    @Query("UPDATE im_msg SET deleted = 1 WHERE id = :msgId")
    suspend fun softDeleteByMsgId(msgId: String)

    /**
     * An id of '0' matches every outgoing message. Otherwise a row matches on its service_id or
     * when its server_seq is at most the id read as a number. MAX never lowers a status: 1 becomes
     * 2, and 3 stays 3.
     */
    @Query("UPDATE im_msg SET status=MAX(COALESCE(status,0),2) WHERE conv_id=:conv AND deleted=0 AND sender_id=:uid AND(:id='0'OR service_id=:id OR COALESCE(server_seq, 0)<=CAST(:id AS INTEGER))")
    suspend fun markOutgoingRead(conv: Long, id: String, uid: Long)

    /**
     * Sets status to 2 on other users' messages in the same range as markOutgoingRead. This runs
     * without MAX, so a higher status drops to 2.
     */
    @Query("UPDATE im_msg SET status=2 WHERE conv_id=:conv AND deleted=0 AND sender_id!= :uid AND(:id='0'OR COALESCE(server_seq, 0)<=CAST(:id AS INTEGER))")
    suspend fun markIncomingRead(conv: Long, id: String, uid: Long)

    /**
     * Compares service_id as text, because ids is a list of strings.
     */
    @Query("UPDATE im_msg SET status=2 WHERE conv_id=:conv AND deleted=0 AND sender_id!= :uid AND CAST(service_id AS TEXT)IN(:ids)")
    suspend fun markKnownIncomingRead(conv: Long, ids: List<String>, uid: Long)

    /**
     * Hard delete of every message in every conversation.
     */
    @Query("DELETE FROM im_msg")
    suspend fun clearAll()

    /**
     * Returns rows of every conversation, soft-deleted ones included.
     */
    @Query("SELECT * FROM im_msg ORDER BY COALESCE(server_seq, 0) DESC, time DESC")
    suspend fun listAll(): List<MessageEntity>
}
