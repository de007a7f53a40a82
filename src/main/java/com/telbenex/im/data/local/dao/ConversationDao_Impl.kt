/*
 * Keeps the conversation list in the SQLite table im_conversation_local through Room and
 * implements ConversationDao over it. Writes go through one insert adapter or through prepared
 * UPDATE and DELETE statements, each run by performSuspending on a writable connection inside a
 * transaction. One-shot reads use a read-only connection with no transaction. Every read maps rows
 * to ConversationEntity the same way: it looks up column indices by name, turns 0/1 integers into
 * booleans and SQL NULLs into Kotlin nulls. observeAll is the only method that returns a Flow, and
 * it re-runs its query after writes to the table, so every write method here feeds it.
 */
package com.telbenex.im.data.local.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.telbenex.im.data.local.entity.ConversationEntity
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "VARIABLE_IN_EXPRESSION")
public class ConversationDao_Impl(
  __db: RoomDatabase,
) : ConversationDao {
  /**
   * Every statement in this class runs against this database; it is set once in init and never
   * replaced.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and shared by upsert and upsertAll, so both use the same SQL and the same
   * bind order.
   */
  private val __insertAdapterOfConversationEntity: EntityInsertAdapter<ConversationEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfConversationEntity =
        object : EntityInsertAdapter<ConversationEntity>() {
          // The column order here fixes placeholder positions 1 to 16, and bind must follow it
          // exactly. With OR REPLACE, a row that clashes on a unique or primary key is deleted and
          // the new one inserted, so every column takes the entity's value.
          protected override fun createQuery(): String =
              "INSERT OR REPLACE INTO `im_conversation_local` (`conv_id`,`type`,`owner_uid`,`target_id`,`last_msg`,`last_msg_type`,`last_msg_status`,`last_from_uid`,`last_msg_at`,`updated_at`,`unread`,`mute`,`pinned`,`name`,`avatar`,`burn_seconds`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

          protected override fun bind(statement: SQLiteStatement, entity: ConversationEntity) {
            // Positions are 1-based and follow the column list: conv_id is 1 and burn_seconds is
            // 16. Reordering one side without the other puts values in the wrong columns without
            // any error.
            statement.bindLong(1, entity.convId)
            statement.bindLong(2, entity.type.toLong())
            statement.bindLong(3, entity.ownerUid)
            statement.bindLong(4, entity.targetId)
            statement.bindText(5, entity.lastMsg)
            statement.bindText(6, entity.lastMsgType)
            // bindText takes a non-null String, so nullable fields branch to bindNull. The same
            // pattern covers last_from_uid at 8 and avatar at 15.
            val _tmpLastMsgStatus: String? = entity.lastMsgStatus
            if (_tmpLastMsgStatus == null) {
              statement.bindNull(7)
            } else {
              statement.bindText(7, _tmpLastMsgStatus)
            }
            val _tmpLastFromUid: Long? = entity.lastFromUid
            if (_tmpLastFromUid == null) {
              statement.bindNull(8)
            } else {
              statement.bindLong(8, _tmpLastFromUid)
            }
            statement.bindLong(9, entity.lastMsgAt)
            statement.bindLong(10, entity.updatedAt)
            statement.bindLong(11, entity.unread.toLong())
            // Booleans are stored as integers, true as 1 and false as 0, which the != 0 test turns
            // back into booleans when mute and pinned are read.
            val _tmp: Int = if (entity.mute) 1 else 0
            statement.bindLong(12, _tmp.toLong())
            val _tmp_1: Int = if (entity.pinned) 1 else 0
            statement.bindLong(13, _tmp_1.toLong())
            statement.bindText(14, entity.name)
            val _tmpAvatar: String? = entity.avatar
            if (_tmpAvatar == null) {
              statement.bindNull(15)
            } else {
              statement.bindText(15, _tmpAvatar)
            }
            statement.bindLong(16, entity.burnSeconds.toLong())
          }
        }
  }

  /**
   * Because of INSERT OR REPLACE, passing an entity whose key already exists overwrites the whole
   * row, unread and pinned included. Callers must therefore pass a fully filled entity, not just
   * the fields they mean to change.
   */
  public override suspend fun upsert(entity: ConversationEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfConversationEntity.insert(_connection, entity)
  }

  /**
   * The whole list is written in one transaction, so if an insert throws, none of it stays. An
   * empty list writes nothing, and when two items share a key the later one in the list wins.
   */
  public override suspend fun upsertAll(items: List<ConversationEntity>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfConversationEntity.insert(_connection, items)
  }

  public override fun observeAll(): Flow<List<ConversationEntity>> {
    // Pinned rows come first, then newest message first. Example: a pinned row with last_msg_at
    // 100 sorts above an unpinned one with 500, and between two pinned rows the one at 300 sorts
    // above the one at 100.
    val _sql: String = "SELECT * FROM im_conversation_local ORDER BY pinned DESC, last_msg_at DESC"
    // Each collector gets the current list first. It gets a fresh, fully re-read list after each
    // change to im_conversation_local through this database, including changes made by the other
    // methods here. The query runs without a transaction.
    return createFlow(__db, false, arrayOf("im_conversation_local")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indices are found by name once per query rather than assumed from SELECT *, so the
        // mapping does not depend on column order. A missing column throws before any row is read.
        val _columnIndexOfConvId: Int = getColumnIndexOrThrow(_stmt, "conv_id")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfOwnerUid: Int = getColumnIndexOrThrow(_stmt, "owner_uid")
        val _columnIndexOfTargetId: Int = getColumnIndexOrThrow(_stmt, "target_id")
        val _columnIndexOfLastMsg: Int = getColumnIndexOrThrow(_stmt, "last_msg")
        val _columnIndexOfLastMsgType: Int = getColumnIndexOrThrow(_stmt, "last_msg_type")
        val _columnIndexOfLastMsgStatus: Int = getColumnIndexOrThrow(_stmt, "last_msg_status")
        val _columnIndexOfLastFromUid: Int = getColumnIndexOrThrow(_stmt, "last_from_uid")
        val _columnIndexOfLastMsgAt: Int = getColumnIndexOrThrow(_stmt, "last_msg_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfUnread: Int = getColumnIndexOrThrow(_stmt, "unread")
        val _columnIndexOfMute: Int = getColumnIndexOrThrow(_stmt, "mute")
        val _columnIndexOfPinned: Int = getColumnIndexOrThrow(_stmt, "pinned")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfAvatar: Int = getColumnIndexOrThrow(_stmt, "avatar")
        val _columnIndexOfBurnSeconds: Int = getColumnIndexOrThrow(_stmt, "burn_seconds")
        val _result: MutableList<ConversationEntity> = mutableListOf()
        // step returns false after the last row, so an empty table yields an empty list, never
        // null.
        while (_stmt.step()) {
          val _item: ConversationEntity
          val _tmpConvId: Long
          _tmpConvId = _stmt.getLong(_columnIndexOfConvId)
          val _tmpType: Int
          // type, unread and burn_seconds come back as 64-bit integers and are narrowed to Int
          // here.
          _tmpType = _stmt.getLong(_columnIndexOfType).toInt()
          val _tmpOwnerUid: Long
          _tmpOwnerUid = _stmt.getLong(_columnIndexOfOwnerUid)
          val _tmpTargetId: Long
          _tmpTargetId = _stmt.getLong(_columnIndexOfTargetId)
          val _tmpLastMsg: String
          _tmpLastMsg = _stmt.getText(_columnIndexOfLastMsg)
          val _tmpLastMsgType: String
          _tmpLastMsgType = _stmt.getText(_columnIndexOfLastMsgType)
          // Nullable text columns are tested with isNull before getText, so a stored NULL becomes
          // a Kotlin null.
          val _tmpLastMsgStatus: String?
          if (_stmt.isNull(_columnIndexOfLastMsgStatus)) {
            _tmpLastMsgStatus = null
          } else {
            _tmpLastMsgStatus = _stmt.getText(_columnIndexOfLastMsgStatus)
          }
          // isNull comes first because reading NULL through getLong gives 0, which would make an
          // absent sender look like uid 0.
          val _tmpLastFromUid: Long?
          if (_stmt.isNull(_columnIndexOfLastFromUid)) {
            _tmpLastFromUid = null
          } else {
            _tmpLastFromUid = _stmt.getLong(_columnIndexOfLastFromUid)
          }
          val _tmpLastMsgAt: Long
          _tmpLastMsgAt = _stmt.getLong(_columnIndexOfLastMsgAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpUnread: Int
          _tmpUnread = _stmt.getLong(_columnIndexOfUnread).toInt()
          val _tmpMute: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfMute).toInt()
          // Any non-zero value reads as true, so a stored 1 or 2 both give mute = true; the same
          // rule applies to pinned.
          _tmpMute = _tmp != 0
          val _tmpPinned: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfPinned).toInt()
          _tmpPinned = _tmp_1 != 0
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpAvatar: String?
          if (_stmt.isNull(_columnIndexOfAvatar)) {
            _tmpAvatar = null
          } else {
            _tmpAvatar = _stmt.getText(_columnIndexOfAvatar)
          }
          val _tmpBurnSeconds: Int
          _tmpBurnSeconds = _stmt.getLong(_columnIndexOfBurnSeconds).toInt()
          // Arguments are positional, so their order must match ConversationEntity's constructor,
          // which here follows the table's column order.
          _item = ConversationEntity(_tmpConvId,_tmpType,_tmpOwnerUid,_tmpTargetId,_tmpLastMsg,_tmpLastMsgType,_tmpLastMsgStatus,_tmpLastFromUid,_tmpLastMsgAt,_tmpUpdatedAt,_tmpUnread,_tmpMute,_tmpPinned,_tmpName,_tmpAvatar,_tmpBurnSeconds)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally frees the statement even when a read or getColumnIndexOrThrow throws.
        _stmt.close()
      }
    }
  }

  /**
   * Same mapping as observeAll, but it reads once on a read-only connection. There is no ORDER BY,
   * so row order is whatever SQLite returns and callers must not rely on it.
   */
  public override suspend fun listAll(): List<ConversationEntity> {
    val _sql: String = "SELECT * FROM im_conversation_local"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfConvId: Int = getColumnIndexOrThrow(_stmt, "conv_id")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfOwnerUid: Int = getColumnIndexOrThrow(_stmt, "owner_uid")
        val _columnIndexOfTargetId: Int = getColumnIndexOrThrow(_stmt, "target_id")
        val _columnIndexOfLastMsg: Int = getColumnIndexOrThrow(_stmt, "last_msg")
        val _columnIndexOfLastMsgType: Int = getColumnIndexOrThrow(_stmt, "last_msg_type")
        val _columnIndexOfLastMsgStatus: Int = getColumnIndexOrThrow(_stmt, "last_msg_status")
        val _columnIndexOfLastFromUid: Int = getColumnIndexOrThrow(_stmt, "last_from_uid")
        val _columnIndexOfLastMsgAt: Int = getColumnIndexOrThrow(_stmt, "last_msg_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfUnread: Int = getColumnIndexOrThrow(_stmt, "unread")
        val _columnIndexOfMute: Int = getColumnIndexOrThrow(_stmt, "mute")
        val _columnIndexOfPinned: Int = getColumnIndexOrThrow(_stmt, "pinned")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfAvatar: Int = getColumnIndexOrThrow(_stmt, "avatar")
        val _columnIndexOfBurnSeconds: Int = getColumnIndexOrThrow(_stmt, "burn_seconds")
        val _result: MutableList<ConversationEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ConversationEntity
          val _tmpConvId: Long
          _tmpConvId = _stmt.getLong(_columnIndexOfConvId)
          val _tmpType: Int
          _tmpType = _stmt.getLong(_columnIndexOfType).toInt()
          val _tmpOwnerUid: Long
          _tmpOwnerUid = _stmt.getLong(_columnIndexOfOwnerUid)
          val _tmpTargetId: Long
          _tmpTargetId = _stmt.getLong(_columnIndexOfTargetId)
          val _tmpLastMsg: String
          _tmpLastMsg = _stmt.getText(_columnIndexOfLastMsg)
          val _tmpLastMsgType: String
          _tmpLastMsgType = _stmt.getText(_columnIndexOfLastMsgType)
          val _tmpLastMsgStatus: String?
          if (_stmt.isNull(_columnIndexOfLastMsgStatus)) {
            _tmpLastMsgStatus = null
          } else {
            _tmpLastMsgStatus = _stmt.getText(_columnIndexOfLastMsgStatus)
          }
          val _tmpLastFromUid: Long?
          if (_stmt.isNull(_columnIndexOfLastFromUid)) {
            _tmpLastFromUid = null
          } else {
            _tmpLastFromUid = _stmt.getLong(_columnIndexOfLastFromUid)
          }
          val _tmpLastMsgAt: Long
          _tmpLastMsgAt = _stmt.getLong(_columnIndexOfLastMsgAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpUnread: Int
          _tmpUnread = _stmt.getLong(_columnIndexOfUnread).toInt()
          val _tmpMute: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfMute).toInt()
          _tmpMute = _tmp != 0
          val _tmpPinned: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfPinned).toInt()
          _tmpPinned = _tmp_1 != 0
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpAvatar: String?
          if (_stmt.isNull(_columnIndexOfAvatar)) {
            _tmpAvatar = null
          } else {
            _tmpAvatar = _stmt.getText(_columnIndexOfAvatar)
          }
          val _tmpBurnSeconds: Int
          _tmpBurnSeconds = _stmt.getLong(_columnIndexOfBurnSeconds).toInt()
          _item = ConversationEntity(_tmpConvId,_tmpType,_tmpOwnerUid,_tmpTargetId,_tmpLastMsg,_tmpLastMsgType,_tmpLastMsgStatus,_tmpLastFromUid,_tmpLastMsgAt,_tmpUpdatedAt,_tmpUnread,_tmpMute,_tmpPinned,_tmpName,_tmpAvatar,_tmpBurnSeconds)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun findById(convId: Long): ConversationEntity? {
    // LIMIT 1 stops the read after one row; conv_id is the only filter.
    val _sql: String = "SELECT * FROM im_conversation_local WHERE conv_id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The single placeholder is conv_id, bound before any step so the query sees it.
        _stmt.bindLong(_argIndex, convId)
        val _columnIndexOfConvId: Int = getColumnIndexOrThrow(_stmt, "conv_id")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfOwnerUid: Int = getColumnIndexOrThrow(_stmt, "owner_uid")
        val _columnIndexOfTargetId: Int = getColumnIndexOrThrow(_stmt, "target_id")
        val _columnIndexOfLastMsg: Int = getColumnIndexOrThrow(_stmt, "last_msg")
        val _columnIndexOfLastMsgType: Int = getColumnIndexOrThrow(_stmt, "last_msg_type")
        val _columnIndexOfLastMsgStatus: Int = getColumnIndexOrThrow(_stmt, "last_msg_status")
        val _columnIndexOfLastFromUid: Int = getColumnIndexOrThrow(_stmt, "last_from_uid")
        val _columnIndexOfLastMsgAt: Int = getColumnIndexOrThrow(_stmt, "last_msg_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfUnread: Int = getColumnIndexOrThrow(_stmt, "unread")
        val _columnIndexOfMute: Int = getColumnIndexOrThrow(_stmt, "mute")
        val _columnIndexOfPinned: Int = getColumnIndexOrThrow(_stmt, "pinned")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfAvatar: Int = getColumnIndexOrThrow(_stmt, "avatar")
        val _columnIndexOfBurnSeconds: Int = getColumnIndexOrThrow(_stmt, "burn_seconds")
        val _result: ConversationEntity?
        if (_stmt.step()) {
          val _tmpConvId: Long
          _tmpConvId = _stmt.getLong(_columnIndexOfConvId)
          val _tmpType: Int
          _tmpType = _stmt.getLong(_columnIndexOfType).toInt()
          val _tmpOwnerUid: Long
          _tmpOwnerUid = _stmt.getLong(_columnIndexOfOwnerUid)
          val _tmpTargetId: Long
          _tmpTargetId = _stmt.getLong(_columnIndexOfTargetId)
          val _tmpLastMsg: String
          _tmpLastMsg = _stmt.getText(_columnIndexOfLastMsg)
          val _tmpLastMsgType: String
          _tmpLastMsgType = _stmt.getText(_columnIndexOfLastMsgType)
          val _tmpLastMsgStatus: String?
          if (_stmt.isNull(_columnIndexOfLastMsgStatus)) {
            _tmpLastMsgStatus = null
          } else {
            _tmpLastMsgStatus = _stmt.getText(_columnIndexOfLastMsgStatus)
          }
          val _tmpLastFromUid: Long?
          if (_stmt.isNull(_columnIndexOfLastFromUid)) {
            _tmpLastFromUid = null
          } else {
            _tmpLastFromUid = _stmt.getLong(_columnIndexOfLastFromUid)
          }
          val _tmpLastMsgAt: Long
          _tmpLastMsgAt = _stmt.getLong(_columnIndexOfLastMsgAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpUnread: Int
          _tmpUnread = _stmt.getLong(_columnIndexOfUnread).toInt()
          val _tmpMute: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfMute).toInt()
          _tmpMute = _tmp != 0
          val _tmpPinned: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfPinned).toInt()
          _tmpPinned = _tmp_1 != 0
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpAvatar: String?
          if (_stmt.isNull(_columnIndexOfAvatar)) {
            _tmpAvatar = null
          } else {
            _tmpAvatar = _stmt.getText(_columnIndexOfAvatar)
          }
          val _tmpBurnSeconds: Int
          _tmpBurnSeconds = _stmt.getLong(_columnIndexOfBurnSeconds).toInt()
          _result = ConversationEntity(_tmpConvId,_tmpType,_tmpOwnerUid,_tmpTargetId,_tmpLastMsg,_tmpLastMsgType,_tmpLastMsgStatus,_tmpLastFromUid,_tmpLastMsgAt,_tmpUpdatedAt,_tmpUnread,_tmpMute,_tmpPinned,_tmpName,_tmpAvatar,_tmpBurnSeconds)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Only unread changes; updated_at is left as it was, unlike the pinned, mute and burn updates.
   * An unknown convId changes nothing and raises no error.
   */
  public override suspend fun clearUnread(convId: Long): Unit = performSuspending(__db, false, true)
      { _connection ->
    val _sql: String = "UPDATE im_conversation_local SET unread = 0 WHERE conv_id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, convId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * pinned is the first sort key in observeAll, so toggling it moves the row within the observed
   * list. updatedAt is taken from the caller, not read from a clock here.
   */
  public override suspend fun updatePinned(
    convId: Long,
    pinned: Boolean,
    updatedAt: Long,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE im_conversation_local SET pinned = ?, updated_at = ? WHERE conv_id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      val _tmp: Int = if (pinned) 1 else 0
      // true is bound as 1 and false as 0, matching how the adapter stores pinned.
      _stmt.bindLong(_argIndex, _tmp.toLong())
      _argIndex = 2
      _stmt.bindLong(_argIndex, updatedAt)
      _argIndex = 3
      _stmt.bindLong(_argIndex, convId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Same shape as updatePinned. Only mute and updated_at change, so the row keeps its place in
   * observeAll's ordering.
   */
  public override suspend fun updateMute(
    convId: Long,
    mute: Boolean,
    updatedAt: Long,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE im_conversation_local SET mute = ?, updated_at = ? WHERE conv_id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      val _tmp: Int = if (mute) 1 else 0
      _stmt.bindLong(_argIndex, _tmp.toLong())
      _argIndex = 2
      _stmt.bindLong(_argIndex, updatedAt)
      _argIndex = 3
      _stmt.bindLong(_argIndex, convId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * seconds is stored as given, with no range check here, and is read back through toInt() like
   * the other Int columns.
   */
  public override suspend fun updateBurnSeconds(
    convId: Long,
    seconds: Int,
    updatedAt: Long,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String =
        "UPDATE im_conversation_local SET burn_seconds = ?, updated_at = ? WHERE conv_id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, seconds.toLong())
      _argIndex = 2
      _stmt.bindLong(_argIndex, updatedAt)
      _argIndex = 3
      _stmt.bindLong(_argIndex, convId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Resets the preview fields to fixed values but keeps the row and its name, avatar, pinned, mute
   * and burn_seconds. With last_msg_at set to 0, observeAll sorts the row below every row in its
   * pinned group that has a later timestamp. trimMargin drops everything up to each '|', leaving
   * only whitespace SQLite ignores.
   */
  public override suspend fun clearPreview(convId: Long, updatedAt: Long): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = """
        |
        |        UPDATE im_conversation_local
        |        SET last_msg = '',
        |            last_msg_type = 'text',
        |            last_msg_status = NULL,
        |            last_from_uid = NULL,
        |            last_msg_at = 0,
        |            unread = 0,
        |            updated_at = ?
        |        WHERE conv_id = ?
        |        
        """.trimMargin()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // updatedAt fills the first placeholder and convId the second, matching their order in the
      // SQL text.
      _stmt.bindLong(_argIndex, updatedAt)
      _argIndex = 2
      _stmt.bindLong(_argIndex, convId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes at most the rows whose conv_id matches; an unknown id is a no-op. Observers of
   * observeAll get a list without the row.
   */
  public override suspend fun deleteById(convId: Long): Unit = performSuspending(__db, false, true)
      { _connection ->
    val _sql: String = "DELETE FROM im_conversation_local WHERE conv_id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, convId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * There is no WHERE clause, so every row is deleted; observeAll then emits an empty list.
   */
  public override suspend fun clearAll(): Unit = performSuspending(__db, false, true) { _connection
      ->
    val _sql: String = "DELETE FROM im_conversation_local"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Rows are matched by target_id and type = 2, not by conv_id. So every row that passes both
   * tests is updated, possibly none, and rows with the same target_id but another type are left
   * alone.
   */
  public override suspend fun updateGroupName(
    targetId: Long,
    name: String,
    updatedAt: Long,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = """
        |
        |        UPDATE im_conversation_local
        |        SET name = ?, updated_at = ?
        |        WHERE target_id = ? AND type = 2
        |        
        """.trimMargin()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // Placeholders follow the SQL text: name first, then updated_at, then target_id.
      _stmt.bindText(_argIndex, name)
      _argIndex = 2
      _stmt.bindLong(_argIndex, updatedAt)
      _argIndex = 3
      _stmt.bindLong(_argIndex, targetId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Uses the same matching as updateGroupName. avatar is a non-null String bound with bindText, so
   * this method cannot set the column to NULL.
   */
  public override suspend fun updateGroupAvatar(
    targetId: Long,
    avatar: String,
    updatedAt: Long,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = """
        |
        |        UPDATE im_conversation_local
        |        SET avatar = ?, updated_at = ?
        |        WHERE target_id = ? AND type = 2
        |        
        """.trimMargin()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // Placeholders follow the SQL text: avatar first, then updated_at, then target_id.
      _stmt.bindText(_argIndex, avatar)
      _argIndex = 2
      _stmt.bindLong(_argIndex, updatedAt)
      _argIndex = 3
      _stmt.bindLong(_argIndex, targetId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * No type converters are needed, since every field is bound and read with the plain long, text
     * and null calls shown above.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
