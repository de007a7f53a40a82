/*
 * Stores and reads chat messages in the SQLite table im_message_local and maps each row to a
 * MessageEntity. Writes, one-shot reads and observed queries share one pattern. The method borrows
 * a connection from the RoomDatabase, prepares one statement, binds its arguments by 1-based
 * index, steps through the rows and closes the statement in a finally block. One-shot calls run
 * through performSuspending, and observed queries run through createFlow, which runs the query
 * again whenever the table changes. Every row read uses the same fourteen-column mapping, with
 * deleted stored as 0 or 1 and reply_to as the only nullable column. Most reads skip rows whose
 * deleted flag is nonzero, so soft deletion hides a message while its row stays in the table.
 */
package com.telbenex.im.data.local.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.telbenex.im.data.local.entity.MessageEntity

import kotlin.reflect.KClass

import kotlinx.coroutines.flow.Flow

@Suppress("ConvertSecondaryConstructorToPrimary", "DEPRECATION", "DuplicatedCode", "ElementsPorderingRules",
    "EmptyClassBlock", "EmptyFunctionBlock", "EmptyObjectLiteral", "KotlinRedundantDiagnosticSuppress",
    "LocalVariableName", "MayBeConstant", "PrivatePropertyName", "RedundantVisibilityModifier",
    "RemoveEmptyClassBody", "SpellCheckingInspection", "UNCHECKED_CAST", "UnnecessaryOptInAnnotation",
    "RedundantExplicitType", "RedundantUnitReturnType", "OPT_IN_USAGE", "ReturnTypeOfPrivateMemberFunction",
    "ReturnTypeOfPublicMemberFunction")
/**
 * Implements MessageDao over the one RoomDatabase passed in. No statement or connection is kept
 * between calls, because each method borrows a connection for the length of one call. The only
 * state shared across calls is the database and the single insert adapter below. Callers need no
 * ordering between methods beyond what the data implies; for example, latestLocalSequence followed
 * by deleteConversationThrough trims a conversation up to the sequence just read.
 */
public class MessageDao_Impl(
  private val __db: RoomDatabase,
) : MessageDao {
  /**
   * The single insert adapter shared by upsert and upsertAll. It owns the insert SQL and the
   * mapping from entity properties to the fourteen bind slots, so both write paths store a
   * MessageEntity in exactly the same way.
   */
  private val __insertAdapterOfMessageEntity: EntityInsertAdapter<MessageEntity> =
      object : EntityInsertAdapter<MessageEntity>() {
    // The fourteen columns are listed in the order the bind slots below use. OR REPLACE means that
    // when a new row clashes with an existing row on a primary or unique key, the old row is
    // removed and the new one takes its place. nullif(?, 0) turns a localSeq of 0 into NULL and
    // keeps any other value. For example, localSeq 0 inserts NULL into local_seq and leaves the
    // value to the table's own rules, while localSeq 42 writes 42 and replaces a clashing row
    // keyed 42.
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `im_message_local` (`local_seq`,`msg_id`,`conv_id`,`from_uid`,`to_uid`,`msg_type`,`payload`,`conversation_type`,`edit_revision`,`edited_at`,`timestamp`,`status`,`deleted`,`reply_to`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?)"

    // Slot numbers must match the column order in createQuery one for one. Swapping two binds
    // would store values in the wrong columns without any error when the SQL types agree, for
    // example fromUid and toUid, which are both Long.
    protected override fun bind(statement: SQLiteStatement, entity: MessageEntity) {
      statement.bindLong(1, entity.localSeq)
      statement.bindText(2, entity.msgId)
      statement.bindLong(3, entity.convId)
      statement.bindLong(4, entity.fromUid)
      statement.bindLong(5, entity.toUid)
      statement.bindText(6, entity.msgType)
      statement.bindText(7, entity.payload)
      statement.bindText(8, entity.conversationType)
      // editRevision is an Int in the entity and is widened to Long for the integer bind. The
      // readers below narrow it back with toInt().
      statement.bindLong(9, entity.editRevision.toLong())
      statement.bindLong(10, entity.editedAt)
      statement.bindLong(11, entity.timestamp)
      statement.bindText(12, entity.status)
      // The Boolean deleted is stored as integer 1 or 0. Every read filter in this class tests
      // deleted = 0, and the soft-delete updates set it to 1.
      val _tmp: Int = if (entity.deleted) 1 else 0
      statement.bindLong(13, _tmp.toLong())
      // replyTo is the only nullable property, so it gets an explicit NULL bind. The replies query
      // depends on this, because it selects rows with reply_to IS NOT NULL.
      val _tmpReplyToMsgId: String? = entity.replyTo
      if (_tmpReplyToMsgId == null) {
        statement.bindNull(14)
      } else {
        statement.bindText(14, _tmpReplyToMsgId)
      }
    }
  }

  /**
   * Writes one entity inside a write transaction (the flags are read-only false, in-transaction
   * true). The call suspends until the insert commits, and any observed Flow on im_message_local
   * then runs its query again.
   */
  public override suspend fun upsert(entity: MessageEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfMessageEntity.insert(_connection, entity)
  }

  /**
   * Writes the whole list in one write transaction. Either every entity lands or, if one insert
   * throws, none of them do. An empty list writes no row. Duplicate keys within the list resolve
   * through OR REPLACE, so the last entity with a given key wins.
   */
  public override suspend fun upsertAll(items: List<MessageEntity>): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfMessageEntity.insert(_connection, items)
  }

  /**
   * Emits the newest non-deleted row of msg_type 'system_global' in one conversation, or null when
   * there is none. Rows with equal timestamps are ordered by local_seq, so the row with the
   * highest sequence wins a tie. For example, rows (timestamp 500, seq 3) and (500, 7) give the
   * row with seq 7.
   */
  public override fun observeLatestSystemNotice(convId: Long): Flow<MessageEntity?> {
    val _sql: String =
        "\n        SELECT * FROM im_message_local\n        WHERE conv_id = ? AND msg_type = 'system_global' AND deleted = 0\n        ORDER BY timestamp DESC, local_seq DESC LIMIT 1\n    "
    // createFlow, with no transaction, registers im_message_local as the table to watch. Every
    // committed change to that table, including writes to other conversations, runs this block
    // again and emits a fresh result.
    return createFlow(__db, false, arrayOf("im_message_local")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, convId)
        // Column positions are looked up by name once per run of the query, before stepping.
        // getColumnIndexOrThrow throws if SELECT * no longer returns a column with that name, so a
        // schema rename fails loudly here instead of reading the wrong field.
        val _columnIndexOfLocalSeq: Int = getColumnIndexOrThrow(_stmt, "local_seq")
        val _columnIndexOfMsgId: Int = getColumnIndexOrThrow(_stmt, "msg_id")
        val _columnIndexOfConvId: Int = getColumnIndexOrThrow(_stmt, "conv_id")
        val _columnIndexOfFromUid: Int = getColumnIndexOrThrow(_stmt, "from_uid")
        val _columnIndexOfToUid: Int = getColumnIndexOrThrow(_stmt, "to_uid")
        val _columnIndexOfMsgType: Int = getColumnIndexOrThrow(_stmt, "msg_type")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _columnIndexOfConversationType: Int = getColumnIndexOrThrow(_stmt, "conversation_type")
        val _columnIndexOfEditRevision: Int = getColumnIndexOrThrow(_stmt, "edit_revision")
        val _columnIndexOfEditedAt: Int = getColumnIndexOrThrow(_stmt, "edited_at")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfReplyTo: Int = getColumnIndexOrThrow(_stmt, "reply_to")
        // Only the first row is read, which matches the LIMIT 1 in the SQL. When step() finds no
        // row, the result is null, not an exception.
        val _result: MessageEntity? = if (_stmt.step()) {
          val _tmpLocalSeq: Long
          _tmpLocalSeq = _stmt.getLong(_columnIndexOfLocalSeq)
          val _tmpMsgId: String
          _tmpMsgId = _stmt.getText(_columnIndexOfMsgId)
          val _tmpConvId: Long
          _tmpConvId = _stmt.getLong(_columnIndexOfConvId)
          val _tmpFromUid: Long
          _tmpFromUid = _stmt.getLong(_columnIndexOfFromUid)
          val _tmpToUid: Long
          _tmpToUid = _stmt.getLong(_columnIndexOfToUid)
          val _tmpMsgType: String
          _tmpMsgType = _stmt.getText(_columnIndexOfMsgType)
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          val _tmpConversationType: String
          _tmpConversationType = _stmt.getText(_columnIndexOfConversationType)
          val _tmpEditRevision: Int
          // The column is read as a 64-bit integer and narrowed to Int. A stored value above
          // Int.MAX_VALUE would wrap instead of failing.
          _tmpEditRevision = _stmt.getLong(_columnIndexOfEditRevision).toInt()
          val _tmpEditedAt: Long
          _tmpEditedAt = _stmt.getLong(_columnIndexOfEditedAt)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpDeleted: Boolean
          val _tmp: Int
          // Any nonzero stored value counts as deleted, not only 1.
          _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp != 0
          val _tmpReplyTo: String?
          if (_stmt.isNull(_columnIndexOfReplyTo)) {
            _tmpReplyTo = null
          } else {
            _tmpReplyTo = _stmt.getText(_columnIndexOfReplyTo)
          }
          MessageEntity(
            localSeq = _tmpLocalSeq,
            msgId = _tmpMsgId,
            convId = _tmpConvId,
            fromUid = _tmpFromUid,
            toUid = _tmpToUid,
            msgType = _tmpMsgType,
            payload = _tmpPayload,
            conversationType = _tmpConversationType,
            editRevision = _tmpEditRevision,
            editedAt = _tmpEditedAt,
            timestamp = _tmpTimestamp,
            status = _tmpStatus,
            deleted = _tmpDeleted,
            replyTo = _tmpReplyTo,
          )
        } else {
          null
        }
        _result
      } finally {
        // The statement is closed even if a read or the entity constructor throws. Each run of the
        // Flow prepares a new statement, so nothing leaks across emissions.
        _stmt.close()
      }
    }
  }

  /**
   * Watches the non-deleted messages of one conversation and conversation type whose key from_uid
   * || ':' || msg_id appears in keys. For example, from_uid 7 and msg_id "abc" form the key
   * "7:abc", so a pinned entry must be given in that exact form. The result has no ORDER BY, so
   * rows come in whatever order SQLite yields them. An empty keys list produces IN (), which
   * SQLite accepts and treats as matching nothing.
   */
  public override fun observePinnedMessages(
    conv: Long,
    type: String,
    keys: List<String>,
  ): Flow<List<MessageEntity>> {
    // The SQL is built once, when the method is called, because the number of placeholders depends
    // on keys.size. The Flow reuses this fixed text and the keys captured here on every run. A
    // different set of pinned keys therefore needs a new call to this method.
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM im_message_local WHERE conv_id=? AND conversation_type=? AND from_uid || ':' || msg_id IN (")
    val _inputSize: Int = keys.size
    // appendPlaceholders writes one "?" per key, separated by commas. For three keys it appends
    // "?,?,?".
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(") AND deleted=0")
    val _sql: String = _stringBuilder.toString()
    return createFlow(__db, false, arrayOf("im_message_local")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The bind order follows the SQL text: slot 1 is conv, slot 2 is type, and the keys fill
        // slots 3 onward. For two keys those are slots 3 and 4.
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, conv)
        _argIndex = 2
        _stmt.bindText(_argIndex, type)
        _argIndex = 3
        for (_item: String in keys) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfLocalSeq: Int = getColumnIndexOrThrow(_stmt, "local_seq")
        val _columnIndexOfMsgId: Int = getColumnIndexOrThrow(_stmt, "msg_id")
        val _columnIndexOfConvId: Int = getColumnIndexOrThrow(_stmt, "conv_id")
        val _columnIndexOfFromUid: Int = getColumnIndexOrThrow(_stmt, "from_uid")
        val _columnIndexOfToUid: Int = getColumnIndexOrThrow(_stmt, "to_uid")
        val _columnIndexOfMsgType: Int = getColumnIndexOrThrow(_stmt, "msg_type")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _columnIndexOfConversationType: Int = getColumnIndexOrThrow(_stmt, "conversation_type")
        val _columnIndexOfEditRevision: Int = getColumnIndexOrThrow(_stmt, "edit_revision")
        val _columnIndexOfEditedAt: Int = getColumnIndexOrThrow(_stmt, "edited_at")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfReplyTo: Int = getColumnIndexOrThrow(_stmt, "reply_to")
        val _result: MutableList<MessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: MessageEntity
          val _tmpLocalSeq: Long
          _tmpLocalSeq = _stmt.getLong(_columnIndexOfLocalSeq)
          val _tmpMsgId: String
          _tmpMsgId = _stmt.getText(_columnIndexOfMsgId)
          val _tmpConvId: Long
          _tmpConvId = _stmt.getLong(_columnIndexOfConvId)
          val _tmpFromUid: Long
          _tmpFromUid = _stmt.getLong(_columnIndexOfFromUid)
          val _tmpToUid: Long
          _tmpToUid = _stmt.getLong(_columnIndexOfToUid)
          val _tmpMsgType: String
          _tmpMsgType = _stmt.getText(_columnIndexOfMsgType)
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          val _tmpConversationType: String
          _tmpConversationType = _stmt.getText(_columnIndexOfConversationType)
          val _tmpEditRevision: Int
          _tmpEditRevision = _stmt.getLong(_columnIndexOfEditRevision).toInt()
          val _tmpEditedAt: Long
          _tmpEditedAt = _stmt.getLong(_columnIndexOfEditedAt)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpDeleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp != 0
          val _tmpReplyTo: String?
          if (_stmt.isNull(_columnIndexOfReplyTo)) {
            _tmpReplyTo = null
          } else {
            _tmpReplyTo = _stmt.getText(_columnIndexOfReplyTo)
          }
          // The constructor is called by position here. Its argument order must match the
          // MessageEntity primary constructor exactly, or same-typed fields such as fromUid and
          // toUid would be swapped without any error.
          _item_1 = MessageEntity(_tmpLocalSeq,_tmpMsgId,_tmpConvId,_tmpFromUid,_tmpToUid,_tmpMsgType,_tmpPayload,_tmpConversationType,_tmpEditRevision,_tmpEditedAt,_tmpTimestamp,_tmpStatus,_tmpDeleted,_tmpReplyTo)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Watches the non-deleted 'image' messages of one conversation, oldest first. local_seq breaks
   * ties between rows with equal timestamps, so the order stays the same from one emission to the
   * next.
   */
  public override fun observeImages(convId: Long): Flow<List<MessageEntity>> {
    val _sql: String =
        "SELECT * FROM im_message_local WHERE conv_id=? AND msg_type='image' AND deleted=0 ORDER BY timestamp ASC, local_seq ASC"
    return createFlow(__db, false, arrayOf("im_message_local")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, convId)
        val _columnIndexOfLocalSeq: Int = getColumnIndexOrThrow(_stmt, "local_seq")
        val _columnIndexOfMsgId: Int = getColumnIndexOrThrow(_stmt, "msg_id")
        val _columnIndexOfConvId: Int = getColumnIndexOrThrow(_stmt, "conv_id")
        val _columnIndexOfFromUid: Int = getColumnIndexOrThrow(_stmt, "from_uid")
        val _columnIndexOfToUid: Int = getColumnIndexOrThrow(_stmt, "to_uid")
        val _columnIndexOfMsgType: Int = getColumnIndexOrThrow(_stmt, "msg_type")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _columnIndexOfConversationType: Int = getColumnIndexOrThrow(_stmt, "conversation_type")
        val _columnIndexOfEditRevision: Int = getColumnIndexOrThrow(_stmt, "edit_revision")
        val _columnIndexOfEditedAt: Int = getColumnIndexOrThrow(_stmt, "edited_at")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfReplyTo: Int = getColumnIndexOrThrow(_stmt, "reply_to")
        val _result: MutableList<MessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpLocalSeq: Long
          _tmpLocalSeq = _stmt.getLong(_columnIndexOfLocalSeq)
          val _tmpMsgId: String
          _tmpMsgId = _stmt.getText(_columnIndexOfMsgId)
          val _tmpConvId: Long
          _tmpConvId = _stmt.getLong(_columnIndexOfConvId)
          val _tmpFromUid: Long
          _tmpFromUid = _stmt.getLong(_columnIndexOfFromUid)
          val _tmpToUid: Long
          _tmpToUid = _stmt.getLong(_columnIndexOfToUid)
          val _tmpMsgType: String
          _tmpMsgType = _stmt.getText(_columnIndexOfMsgType)
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          val _tmpConversationType: String
          _tmpConversationType = _stmt.getText(_columnIndexOfConversationType)
          val _tmpEditRevision: Int
          _tmpEditRevision = _stmt.getLong(_columnIndexOfEditRevision).toInt()
          val _tmpEditedAt: Long
          _tmpEditedAt = _stmt.getLong(_columnIndexOfEditedAt)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpDeleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp != 0
          val _tmpReplyTo: String?
          if (_stmt.isNull(_columnIndexOfReplyTo)) {
            _tmpReplyTo = null
          } else {
            _tmpReplyTo = _stmt.getText(_columnIndexOfReplyTo)
          }
          _item = MessageEntity(_tmpLocalSeq,_tmpMsgId,_tmpConvId,_tmpFromUid,_tmpToUid,_tmpMsgType,_tmpPayload,_tmpConversationType,_tmpEditRevision,_tmpEditedAt,_tmpTimestamp,_tmpStatus,_tmpDeleted,_tmpReplyTo)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns one page of non-deleted messages of the given types in one conversation, newest first,
   * using a keyset cursor (beforeTime, beforeSeq). On the first page the cursor is ignored. On
   * later pages only rows strictly older than the cursor pass, ordered by timestamp and then
   * local_seq. Passing the timestamp and localSeq of the last row of a page as the next cursor
   * continues without gaps or repeats. An empty types list matches nothing.
   */
  public override suspend fun searchCandidates(
    convId: Long,
    types: List<String>,
    firstPage: Boolean,
    beforeTime: Long,
    beforeSeq: Long,
    limit: Int,
  ): List<MessageEntity> {
    // The SQL is assembled per call, because the IN list needs one placeholder per entry in types.
    // The positions of every later parameter shift with that count.
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("\n        SELECT * FROM im_message_local WHERE conv_id=? AND deleted=0\n        AND msg_type IN (")
    val _inputSize: Int = types.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    _stringBuilder.append("\n")
    _stringBuilder.append("        AND (")
    _stringBuilder.append("?")
    // The cursor test reads: first page, or timestamp below beforeTime, or equal timestamp with a
    // lower local_seq. For the cursor (1000, 5), the rows (999, 9) and (1000, 4) pass, while
    // (1000, 5) and (1000, 6) do not.
    _stringBuilder.append("=1 OR timestamp < ")
    _stringBuilder.append("?")
    _stringBuilder.append(" OR (timestamp=")
    _stringBuilder.append("?")
    _stringBuilder.append(" AND local_seq < ")
    _stringBuilder.append("?")
    _stringBuilder.append("))")
    _stringBuilder.append("\n")
    _stringBuilder.append("        ORDER BY timestamp DESC, local_seq DESC LIMIT ")
    _stringBuilder.append("?")
    _stringBuilder.append("\n")
    _stringBuilder.append("    ")
    val _sql: String = _stringBuilder.toString()
    // Runs as a read-only call with no transaction (read-only true, in-transaction false), so it
    // does not wait behind the write transaction of an upsert.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, convId)
        _argIndex = 2
        for (_item: String in types) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // Positions after the IN list are computed from its size. With types ["text", "image"],
        // slots 2 and 3 hold the types, 4 holds the first-page flag, 5 and 6 hold beforeTime, 7
        // holds beforeSeq and 8 holds the limit.
        _argIndex = 2 + _inputSize
        // The Boolean becomes 1 or 0, so the SQL test ?=1 is true only on the first page.
        _stmt.bindLong(_argIndex, if (firstPage) 1L else 0L)
        _argIndex = 3 + _inputSize
        // beforeTime fills two slots because the cursor test uses it twice, once for the
        // strictly-older check and once for the equal-timestamp tiebreak.
        _stmt.bindLong(_argIndex, beforeTime)
        _argIndex = 4 + _inputSize
        _stmt.bindLong(_argIndex, beforeTime)
        _argIndex = 5 + _inputSize
        _stmt.bindLong(_argIndex, beforeSeq)
        _argIndex = 6 + _inputSize
        // A negative limit means no upper bound in SQLite, and a limit of 0 returns an empty page.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfLocalSeq: Int = getColumnIndexOrThrow(_stmt, "local_seq")
        val _columnIndexOfMsgId: Int = getColumnIndexOrThrow(_stmt, "msg_id")
        val _columnIndexOfConvId: Int = getColumnIndexOrThrow(_stmt, "conv_id")
        val _columnIndexOfFromUid: Int = getColumnIndexOrThrow(_stmt, "from_uid")
        val _columnIndexOfToUid: Int = getColumnIndexOrThrow(_stmt, "to_uid")
        val _columnIndexOfMsgType: Int = getColumnIndexOrThrow(_stmt, "msg_type")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _columnIndexOfConversationType: Int = getColumnIndexOrThrow(_stmt, "conversation_type")
        val _columnIndexOfEditRevision: Int = getColumnIndexOrThrow(_stmt, "edit_revision")
        val _columnIndexOfEditedAt: Int = getColumnIndexOrThrow(_stmt, "edited_at")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfReplyTo: Int = getColumnIndexOrThrow(_stmt, "reply_to")
        val _result: MutableList<MessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: MessageEntity
          val _tmpLocalSeq: Long
          _tmpLocalSeq = _stmt.getLong(_columnIndexOfLocalSeq)
          val _tmpMsgId: String
          _tmpMsgId = _stmt.getText(_columnIndexOfMsgId)
          val _tmpConvId: Long
          _tmpConvId = _stmt.getLong(_columnIndexOfConvId)
          val _tmpFromUid: Long
          _tmpFromUid = _stmt.getLong(_columnIndexOfFromUid)
          val _tmpToUid: Long
          _tmpToUid = _stmt.getLong(_columnIndexOfToUid)
          val _tmpMsgType: String
          _tmpMsgType = _stmt.getText(_columnIndexOfMsgType)
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          val _tmpConversationType: String
          _tmpConversationType = _stmt.getText(_columnIndexOfConversationType)
          val _tmpEditRevision: Int
          _tmpEditRevision = _stmt.getLong(_columnIndexOfEditRevision).toInt()
          val _tmpEditedAt: Long
          _tmpEditedAt = _stmt.getLong(_columnIndexOfEditedAt)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpDeleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp != 0
          val _tmpReplyTo: String?
          if (_stmt.isNull(_columnIndexOfReplyTo)) {
            _tmpReplyTo = null
          } else {
            _tmpReplyTo = _stmt.getText(_columnIndexOfReplyTo)
          }
          _item_1 = MessageEntity(_tmpLocalSeq,_tmpMsgId,_tmpConvId,_tmpFromUid,_tmpToUid,_tmpMsgType,_tmpPayload,_tmpConversationType,_tmpEditRevision,_tmpEditedAt,_tmpTimestamp,_tmpStatus,_tmpDeleted,_tmpReplyTo)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns at most two of the sender's newest non-deleted messages that are still in 'sending'
   * status, across all conversations. Ties on timestamp fall back to local_seq descending. An
   * empty list means nothing is waiting to be sent.
   */
  public override suspend fun pendingOutgoing(owner: Long): List<MessageEntity> {
    val _sql: String =
        "SELECT * FROM im_message_local WHERE from_uid=? AND status='sending' AND deleted=0 ORDER BY timestamp DESC,local_seq DESC LIMIT 2"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, owner)
        val _columnIndexOfLocalSeq: Int = getColumnIndexOrThrow(_stmt, "local_seq")
        val _columnIndexOfMsgId: Int = getColumnIndexOrThrow(_stmt, "msg_id")
        val _columnIndexOfConvId: Int = getColumnIndexOrThrow(_stmt, "conv_id")
        val _columnIndexOfFromUid: Int = getColumnIndexOrThrow(_stmt, "from_uid")
        val _columnIndexOfToUid: Int = getColumnIndexOrThrow(_stmt, "to_uid")
        val _columnIndexOfMsgType: Int = getColumnIndexOrThrow(_stmt, "msg_type")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _columnIndexOfConversationType: Int = getColumnIndexOrThrow(_stmt, "conversation_type")
        val _columnIndexOfEditRevision: Int = getColumnIndexOrThrow(_stmt, "edit_revision")
        val _columnIndexOfEditedAt: Int = getColumnIndexOrThrow(_stmt, "edited_at")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfReplyTo: Int = getColumnIndexOrThrow(_stmt, "reply_to")
        val _result: MutableList<MessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpLocalSeq: Long
          _tmpLocalSeq = _stmt.getLong(_columnIndexOfLocalSeq)
          val _tmpMsgId: String
          _tmpMsgId = _stmt.getText(_columnIndexOfMsgId)
          val _tmpConvId: Long
          _tmpConvId = _stmt.getLong(_columnIndexOfConvId)
          val _tmpFromUid: Long
          _tmpFromUid = _stmt.getLong(_columnIndexOfFromUid)
          val _tmpToUid: Long
          _tmpToUid = _stmt.getLong(_columnIndexOfToUid)
          val _tmpMsgType: String
          _tmpMsgType = _stmt.getText(_columnIndexOfMsgType)
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          val _tmpConversationType: String
          _tmpConversationType = _stmt.getText(_columnIndexOfConversationType)
          val _tmpEditRevision: Int
          _tmpEditRevision = _stmt.getLong(_columnIndexOfEditRevision).toInt()
          val _tmpEditedAt: Long
          _tmpEditedAt = _stmt.getLong(_columnIndexOfEditedAt)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpDeleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp != 0
          val _tmpReplyTo: String?
          if (_stmt.isNull(_columnIndexOfReplyTo)) {
            _tmpReplyTo = null
          } else {
            _tmpReplyTo = _stmt.getText(_columnIndexOfReplyTo)
          }
          _item = MessageEntity(_tmpLocalSeq,_tmpMsgId,_tmpConvId,_tmpFromUid,_tmpToUid,_tmpMsgType,_tmpPayload,_tmpConversationType,_tmpEditRevision,_tmpEditedAt,_tmpTimestamp,_tmpStatus,_tmpDeleted,_tmpReplyTo)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every non-deleted message in one conversation that carries a reply_to value. There is
   * no ORDER BY, so callers that need order must sort the list themselves.
   */
  public override suspend fun replies(conv: Long): List<MessageEntity> {
    val _sql: String =
        "SELECT * FROM im_message_local WHERE conv_id=? AND reply_to IS NOT NULL AND deleted=0"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, conv)
        val _columnIndexOfLocalSeq: Int = getColumnIndexOrThrow(_stmt, "local_seq")
        val _columnIndexOfMsgId: Int = getColumnIndexOrThrow(_stmt, "msg_id")
        val _columnIndexOfConvId: Int = getColumnIndexOrThrow(_stmt, "conv_id")
        val _columnIndexOfFromUid: Int = getColumnIndexOrThrow(_stmt, "from_uid")
        val _columnIndexOfToUid: Int = getColumnIndexOrThrow(_stmt, "to_uid")
        val _columnIndexOfMsgType: Int = getColumnIndexOrThrow(_stmt, "msg_type")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _columnIndexOfConversationType: Int = getColumnIndexOrThrow(_stmt, "conversation_type")
        val _columnIndexOfEditRevision: Int = getColumnIndexOrThrow(_stmt, "edit_revision")
        val _columnIndexOfEditedAt: Int = getColumnIndexOrThrow(_stmt, "edited_at")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfReplyTo: Int = getColumnIndexOrThrow(_stmt, "reply_to")
        val _result: MutableList<MessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpLocalSeq: Long
          _tmpLocalSeq = _stmt.getLong(_columnIndexOfLocalSeq)
          val _tmpMsgId: String
          _tmpMsgId = _stmt.getText(_columnIndexOfMsgId)
          val _tmpConvId: Long
          _tmpConvId = _stmt.getLong(_columnIndexOfConvId)
          val _tmpFromUid: Long
          _tmpFromUid = _stmt.getLong(_columnIndexOfFromUid)
          val _tmpToUid: Long
          _tmpToUid = _stmt.getLong(_columnIndexOfToUid)
          val _tmpMsgType: String
          _tmpMsgType = _stmt.getText(_columnIndexOfMsgType)
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          val _tmpConversationType: String
          _tmpConversationType = _stmt.getText(_columnIndexOfConversationType)
          val _tmpEditRevision: Int
          _tmpEditRevision = _stmt.getLong(_columnIndexOfEditRevision).toInt()
          val _tmpEditedAt: Long
          _tmpEditedAt = _stmt.getLong(_columnIndexOfEditedAt)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpDeleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp != 0
          val _tmpReplyTo: String?
          if (_stmt.isNull(_columnIndexOfReplyTo)) {
            _tmpReplyTo = null
          } else {
            _tmpReplyTo = _stmt.getText(_columnIndexOfReplyTo)
          }
          _item = MessageEntity(_tmpLocalSeq,_tmpMsgId,_tmpConvId,_tmpFromUid,_tmpToUid,_tmpMsgType,_tmpPayload,_tmpConversationType,_tmpEditRevision,_tmpEditedAt,_tmpTimestamp,_tmpStatus,_tmpDeleted,_tmpReplyTo)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one message by its full key: conversation type, conversation id, sender and msg_id.
   * Unlike most reads here it does not filter on deleted, so a soft-deleted row is still found and
   * returned with deleted true. It returns null only when no row has that key.
   */
  public override suspend fun findExact(
    type: String,
    conv: Long,
    sender: Long,
    id: String,
  ): MessageEntity? {
    val _sql: String =
        "SELECT * FROM im_message_local WHERE conversation_type=? AND conv_id=? AND from_uid=? AND msg_id=? LIMIT 1"
    // A read-only call without a transaction. The four binds follow the order of the WHERE clause,
    // which differs from the order of the method parameters: type comes first, then conv, sender
    // and id.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, type)
        _argIndex = 2
        _stmt.bindLong(_argIndex, conv)
        _argIndex = 3
        _stmt.bindLong(_argIndex, sender)
        _argIndex = 4
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfLocalSeq: Int = getColumnIndexOrThrow(_stmt, "local_seq")
        val _columnIndexOfMsgId: Int = getColumnIndexOrThrow(_stmt, "msg_id")
        val _columnIndexOfConvId: Int = getColumnIndexOrThrow(_stmt, "conv_id")
        val _columnIndexOfFromUid: Int = getColumnIndexOrThrow(_stmt, "from_uid")
        val _columnIndexOfToUid: Int = getColumnIndexOrThrow(_stmt, "to_uid")
        val _columnIndexOfMsgType: Int = getColumnIndexOrThrow(_stmt, "msg_type")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _columnIndexOfConversationType: Int = getColumnIndexOrThrow(_stmt, "conversation_type")
        val _columnIndexOfEditRevision: Int = getColumnIndexOrThrow(_stmt, "edit_revision")
        val _columnIndexOfEditedAt: Int = getColumnIndexOrThrow(_stmt, "edited_at")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfReplyTo: Int = getColumnIndexOrThrow(_stmt, "reply_to")
        val _result: MessageEntity? = if (_stmt.step()) {
          val _tmpLocalSeq: Long
          _tmpLocalSeq = _stmt.getLong(_columnIndexOfLocalSeq)
          val _tmpMsgId: String
          _tmpMsgId = _stmt.getText(_columnIndexOfMsgId)
          val _tmpConvId: Long
          _tmpConvId = _stmt.getLong(_columnIndexOfConvId)
          val _tmpFromUid: Long
          _tmpFromUid = _stmt.getLong(_columnIndexOfFromUid)
          val _tmpToUid: Long
          _tmpToUid = _stmt.getLong(_columnIndexOfToUid)
          val _tmpMsgType: String
          _tmpMsgType = _stmt.getText(_columnIndexOfMsgType)
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          val _tmpConversationType: String
          _tmpConversationType = _stmt.getText(_columnIndexOfConversationType)
          val _tmpEditRevision: Int
          _tmpEditRevision = _stmt.getLong(_columnIndexOfEditRevision).toInt()
          val _tmpEditedAt: Long
          _tmpEditedAt = _stmt.getLong(_columnIndexOfEditedAt)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpDeleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp != 0
          val _tmpReplyTo: String?
          if (_stmt.isNull(_columnIndexOfReplyTo)) {
            _tmpReplyTo = null
          } else {
            _tmpReplyTo = _stmt.getText(_columnIndexOfReplyTo)
          }
          MessageEntity(
            localSeq = _tmpLocalSeq,
            msgId = _tmpMsgId,
            convId = _tmpConvId,
            fromUid = _tmpFromUid,
            toUid = _tmpToUid,
            msgType = _tmpMsgType,
            payload = _tmpPayload,
            conversationType = _tmpConversationType,
            editRevision = _tmpEditRevision,
            editedAt = _tmpEditedAt,
            timestamp = _tmpTimestamp,
            status = _tmpStatus,
            deleted = _tmpDeleted,
            replyTo = _tmpReplyTo,
          )
        } else {
          null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every row in one conversation whose msg_id matches, from any sender and including
   * soft-deleted rows. More than one row can come back when senders reuse an id, and the list has
   * no set order.
   */
  public override suspend fun matching(conv: Long, id: String): List<MessageEntity> {
    val _sql: String = "SELECT * FROM im_message_local WHERE conv_id=? AND msg_id=?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, conv)
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfLocalSeq: Int = getColumnIndexOrThrow(_stmt, "local_seq")
        val _columnIndexOfMsgId: Int = getColumnIndexOrThrow(_stmt, "msg_id")
        val _columnIndexOfConvId: Int = getColumnIndexOrThrow(_stmt, "conv_id")
        val _columnIndexOfFromUid: Int = getColumnIndexOrThrow(_stmt, "from_uid")
        val _columnIndexOfToUid: Int = getColumnIndexOrThrow(_stmt, "to_uid")
        val _columnIndexOfMsgType: Int = getColumnIndexOrThrow(_stmt, "msg_type")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _columnIndexOfConversationType: Int = getColumnIndexOrThrow(_stmt, "conversation_type")
        val _columnIndexOfEditRevision: Int = getColumnIndexOrThrow(_stmt, "edit_revision")
        val _columnIndexOfEditedAt: Int = getColumnIndexOrThrow(_stmt, "edited_at")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfReplyTo: Int = getColumnIndexOrThrow(_stmt, "reply_to")
        val _result: MutableList<MessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpLocalSeq: Long
          _tmpLocalSeq = _stmt.getLong(_columnIndexOfLocalSeq)
          val _tmpMsgId: String
          _tmpMsgId = _stmt.getText(_columnIndexOfMsgId)
          val _tmpConvId: Long
          _tmpConvId = _stmt.getLong(_columnIndexOfConvId)
          val _tmpFromUid: Long
          _tmpFromUid = _stmt.getLong(_columnIndexOfFromUid)
          val _tmpToUid: Long
          _tmpToUid = _stmt.getLong(_columnIndexOfToUid)
          val _tmpMsgType: String
          _tmpMsgType = _stmt.getText(_columnIndexOfMsgType)
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          val _tmpConversationType: String
          _tmpConversationType = _stmt.getText(_columnIndexOfConversationType)
          val _tmpEditRevision: Int
          _tmpEditRevision = _stmt.getLong(_columnIndexOfEditRevision).toInt()
          val _tmpEditedAt: Long
          _tmpEditedAt = _stmt.getLong(_columnIndexOfEditedAt)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpDeleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp != 0
          val _tmpReplyTo: String?
          if (_stmt.isNull(_columnIndexOfReplyTo)) {
            _tmpReplyTo = null
          } else {
            _tmpReplyTo = _stmt.getText(_columnIndexOfReplyTo)
          }
          _item = MessageEntity(_tmpLocalSeq,_tmpMsgId,_tmpConvId,_tmpFromUid,_tmpToUid,_tmpMsgType,_tmpPayload,_tmpConversationType,_tmpEditRevision,_tmpEditedAt,_tmpTimestamp,_tmpStatus,_tmpDeleted,_tmpReplyTo)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Watches every non-deleted message of one conversation, oldest first with local_seq as the
   * tiebreak. The whole list is emitted again on each change to the table.
   */
  public override fun observeByConversation(convId: Long): Flow<List<MessageEntity>> {
    val _sql: String =
        "SELECT * FROM im_message_local WHERE conv_id = ? AND deleted = 0 ORDER BY timestamp ASC, local_seq ASC"
    return createFlow(__db, false, arrayOf("im_message_local")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, convId)
        val _columnIndexOfLocalSeq: Int = getColumnIndexOrThrow(_stmt, "local_seq")
        val _columnIndexOfMsgId: Int = getColumnIndexOrThrow(_stmt, "msg_id")
        val _columnIndexOfConvId: Int = getColumnIndexOrThrow(_stmt, "conv_id")
        val _columnIndexOfFromUid: Int = getColumnIndexOrThrow(_stmt, "from_uid")
        val _columnIndexOfToUid: Int = getColumnIndexOrThrow(_stmt, "to_uid")
        val _columnIndexOfMsgType: Int = getColumnIndexOrThrow(_stmt, "msg_type")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _columnIndexOfConversationType: Int = getColumnIndexOrThrow(_stmt, "conversation_type")
        val _columnIndexOfEditRevision: Int = getColumnIndexOrThrow(_stmt, "edit_revision")
        val _columnIndexOfEditedAt: Int = getColumnIndexOrThrow(_stmt, "edited_at")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfReplyTo: Int = getColumnIndexOrThrow(_stmt, "reply_to")
        val _result: MutableList<MessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpLocalSeq: Long
          _tmpLocalSeq = _stmt.getLong(_columnIndexOfLocalSeq)
          val _tmpMsgId: String
          _tmpMsgId = _stmt.getText(_columnIndexOfMsgId)
          val _tmpConvId: Long
          _tmpConvId = _stmt.getLong(_columnIndexOfConvId)
          val _tmpFromUid: Long
          _tmpFromUid = _stmt.getLong(_columnIndexOfFromUid)
          val _tmpToUid: Long
          _tmpToUid = _stmt.getLong(_columnIndexOfToUid)
          val _tmpMsgType: String
          _tmpMsgType = _stmt.getText(_columnIndexOfMsgType)
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          val _tmpConversationType: String
          _tmpConversationType = _stmt.getText(_columnIndexOfConversationType)
          val _tmpEditRevision: Int
          _tmpEditRevision = _stmt.getLong(_columnIndexOfEditRevision).toInt()
          val _tmpEditedAt: Long
          _tmpEditedAt = _stmt.getLong(_columnIndexOfEditedAt)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpDeleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp != 0
          val _tmpReplyTo: String?
          if (_stmt.isNull(_columnIndexOfReplyTo)) {
            _tmpReplyTo = null
          } else {
            _tmpReplyTo = _stmt.getText(_columnIndexOfReplyTo)
          }
          _item = MessageEntity(_tmpLocalSeq,_tmpMsgId,_tmpConvId,_tmpFromUid,_tmpToUid,_tmpMsgType,_tmpPayload,_tmpConversationType,_tmpEditRevision,_tmpEditedAt,_tmpTimestamp,_tmpStatus,_tmpDeleted,_tmpReplyTo)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Watches the newest limit non-deleted messages of one conversation, newest first. Its filter
   * and order match windowSizeTo. So passing the count that windowSizeTo returns for a message as
   * limit yields a window whose last element is that message.
   */
  public override fun observeWindow(convId: Long, limit: Int): Flow<List<MessageEntity>> {
    val _sql: String =
        "SELECT * FROM im_message_local WHERE conv_id = ? AND deleted = 0 ORDER BY timestamp DESC, local_seq DESC LIMIT ?"
    return createFlow(__db, false, arrayOf("im_message_local")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, convId)
        _argIndex = 2
        // limit is widened to Long for the bind. A negative value removes the bound in SQLite, and
        // a limit of 0 gives an empty list.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfLocalSeq: Int = getColumnIndexOrThrow(_stmt, "local_seq")
        val _columnIndexOfMsgId: Int = getColumnIndexOrThrow(_stmt, "msg_id")
        val _columnIndexOfConvId: Int = getColumnIndexOrThrow(_stmt, "conv_id")
        val _columnIndexOfFromUid: Int = getColumnIndexOrThrow(_stmt, "from_uid")
        val _columnIndexOfToUid: Int = getColumnIndexOrThrow(_stmt, "to_uid")
        val _columnIndexOfMsgType: Int = getColumnIndexOrThrow(_stmt, "msg_type")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _columnIndexOfConversationType: Int = getColumnIndexOrThrow(_stmt, "conversation_type")
        val _columnIndexOfEditRevision: Int = getColumnIndexOrThrow(_stmt, "edit_revision")
        val _columnIndexOfEditedAt: Int = getColumnIndexOrThrow(_stmt, "edited_at")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfReplyTo: Int = getColumnIndexOrThrow(_stmt, "reply_to")
        val _result: MutableList<MessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpLocalSeq: Long
          _tmpLocalSeq = _stmt.getLong(_columnIndexOfLocalSeq)
          val _tmpMsgId: String
          _tmpMsgId = _stmt.getText(_columnIndexOfMsgId)
          val _tmpConvId: Long
          _tmpConvId = _stmt.getLong(_columnIndexOfConvId)
          val _tmpFromUid: Long
          _tmpFromUid = _stmt.getLong(_columnIndexOfFromUid)
          val _tmpToUid: Long
          _tmpToUid = _stmt.getLong(_columnIndexOfToUid)
          val _tmpMsgType: String
          _tmpMsgType = _stmt.getText(_columnIndexOfMsgType)
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          val _tmpConversationType: String
          _tmpConversationType = _stmt.getText(_columnIndexOfConversationType)
          val _tmpEditRevision: Int
          _tmpEditRevision = _stmt.getLong(_columnIndexOfEditRevision).toInt()
          val _tmpEditedAt: Long
          _tmpEditedAt = _stmt.getLong(_columnIndexOfEditedAt)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpDeleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp != 0
          val _tmpReplyTo: String?
          if (_stmt.isNull(_columnIndexOfReplyTo)) {
            _tmpReplyTo = null
          } else {
            _tmpReplyTo = _stmt.getText(_columnIndexOfReplyTo)
          }
          _item = MessageEntity(_tmpLocalSeq,_tmpMsgId,_tmpConvId,_tmpFromUid,_tmpToUid,_tmpMsgType,_tmpPayload,_tmpConversationType,_tmpEditRevision,_tmpEditedAt,_tmpTimestamp,_tmpStatus,_tmpDeleted,_tmpReplyTo)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts the non-deleted messages of one conversation at or after the position (timestamp, seq)
   * in timestamp-then-local_seq order, including the message at that position. For the rows (100,
   * 1), (100, 2) and (200, 3) with target (100, 2), the count is 2. That count is the smallest
   * observeWindow limit that still contains the target.
   */
  public override suspend fun windowSizeTo(
    convId: Long,
    timestamp: Long,
    seq: Long,
  ): Int {
    val _sql: String =
        "SELECT COUNT(*) FROM im_message_local WHERE conv_id = ? AND deleted = 0 AND (timestamp > ? OR (timestamp = ? AND local_seq >= ?))"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, convId)
        _argIndex = 2
        // timestamp fills slots 2 and 3 because the SQL tests timestamp > ? and then timestamp = ?
        // with local_seq >= ?. The >= makes the target row itself count.
        _stmt.bindLong(_argIndex, timestamp)
        _argIndex = 3
        _stmt.bindLong(_argIndex, timestamp)
        _argIndex = 4
        _stmt.bindLong(_argIndex, seq)
        val _result: Int
        // COUNT(*) always yields one row, so the else branch that returns 0 only covers a step()
        // that finds no row. The Long count is narrowed to Int.
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Fetches the non-deleted messages in one conversation whose msg_id is in ids, without ordering.
   * A repeated id in ids still yields each matching row once, because IN tests membership. Several
   * rows can match one id if they share a msg_id.
   */
  public override suspend fun replyOriginals(convId: Long, ids: List<String>):
      List<MessageEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM im_message_local WHERE conv_id = ? AND msg_id IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(") AND deleted = 0")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Slot 1 is convId and the ids fill slots 2 onward. For three ids those are slots 2, 3 and
        // 4.
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, convId)
        _argIndex = 2
        for (_item: String in ids) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfLocalSeq: Int = getColumnIndexOrThrow(_stmt, "local_seq")
        val _columnIndexOfMsgId: Int = getColumnIndexOrThrow(_stmt, "msg_id")
        val _columnIndexOfConvId: Int = getColumnIndexOrThrow(_stmt, "conv_id")
        val _columnIndexOfFromUid: Int = getColumnIndexOrThrow(_stmt, "from_uid")
        val _columnIndexOfToUid: Int = getColumnIndexOrThrow(_stmt, "to_uid")
        val _columnIndexOfMsgType: Int = getColumnIndexOrThrow(_stmt, "msg_type")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _columnIndexOfConversationType: Int = getColumnIndexOrThrow(_stmt, "conversation_type")
        val _columnIndexOfEditRevision: Int = getColumnIndexOrThrow(_stmt, "edit_revision")
        val _columnIndexOfEditedAt: Int = getColumnIndexOrThrow(_stmt, "edited_at")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfReplyTo: Int = getColumnIndexOrThrow(_stmt, "reply_to")
        val _result: MutableList<MessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: MessageEntity
          val _tmpLocalSeq: Long
          _tmpLocalSeq = _stmt.getLong(_columnIndexOfLocalSeq)
          val _tmpMsgId: String
          _tmpMsgId = _stmt.getText(_columnIndexOfMsgId)
          val _tmpConvId: Long
          _tmpConvId = _stmt.getLong(_columnIndexOfConvId)
          val _tmpFromUid: Long
          _tmpFromUid = _stmt.getLong(_columnIndexOfFromUid)
          val _tmpToUid: Long
          _tmpToUid = _stmt.getLong(_columnIndexOfToUid)
          val _tmpMsgType: String
          _tmpMsgType = _stmt.getText(_columnIndexOfMsgType)
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          val _tmpConversationType: String
          _tmpConversationType = _stmt.getText(_columnIndexOfConversationType)
          val _tmpEditRevision: Int
          _tmpEditRevision = _stmt.getLong(_columnIndexOfEditRevision).toInt()
          val _tmpEditedAt: Long
          _tmpEditedAt = _stmt.getLong(_columnIndexOfEditedAt)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpDeleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp != 0
          val _tmpReplyTo: String?
          if (_stmt.isNull(_columnIndexOfReplyTo)) {
            _tmpReplyTo = null
          } else {
            _tmpReplyTo = _stmt.getText(_columnIndexOfReplyTo)
          }
          _item_1 = MessageEntity(_tmpLocalSeq,_tmpMsgId,_tmpConvId,_tmpFromUid,_tmpToUid,_tmpMsgType,_tmpPayload,_tmpConversationType,_tmpEditRevision,_tmpEditedAt,_tmpTimestamp,_tmpStatus,_tmpDeleted,_tmpReplyTo)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * A one-shot form of observeWindow with the same filter, order and limit. It reads the newest
   * limit non-deleted messages of a conversation, newest first, without subscribing to changes.
   */
  public override suspend fun listByConversationDesc(convId: Long, limit: Int): List<MessageEntity> {
    val _sql: String =
        "SELECT * FROM im_message_local WHERE conv_id = ? AND deleted = 0 ORDER BY timestamp DESC, local_seq DESC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, convId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfLocalSeq: Int = getColumnIndexOrThrow(_stmt, "local_seq")
        val _columnIndexOfMsgId: Int = getColumnIndexOrThrow(_stmt, "msg_id")
        val _columnIndexOfConvId: Int = getColumnIndexOrThrow(_stmt, "conv_id")
        val _columnIndexOfFromUid: Int = getColumnIndexOrThrow(_stmt, "from_uid")
        val _columnIndexOfToUid: Int = getColumnIndexOrThrow(_stmt, "to_uid")
        val _columnIndexOfMsgType: Int = getColumnIndexOrThrow(_stmt, "msg_type")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _columnIndexOfConversationType: Int = getColumnIndexOrThrow(_stmt, "conversation_type")
        val _columnIndexOfEditRevision: Int = getColumnIndexOrThrow(_stmt, "edit_revision")
        val _columnIndexOfEditedAt: Int = getColumnIndexOrThrow(_stmt, "edited_at")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfReplyTo: Int = getColumnIndexOrThrow(_stmt, "reply_to")
        val _result: MutableList<MessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpLocalSeq: Long
          _tmpLocalSeq = _stmt.getLong(_columnIndexOfLocalSeq)
          val _tmpMsgId: String
          _tmpMsgId = _stmt.getText(_columnIndexOfMsgId)
          val _tmpConvId: Long
          _tmpConvId = _stmt.getLong(_columnIndexOfConvId)
          val _tmpFromUid: Long
          _tmpFromUid = _stmt.getLong(_columnIndexOfFromUid)
          val _tmpToUid: Long
          _tmpToUid = _stmt.getLong(_columnIndexOfToUid)
          val _tmpMsgType: String
          _tmpMsgType = _stmt.getText(_columnIndexOfMsgType)
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          val _tmpConversationType: String
          _tmpConversationType = _stmt.getText(_columnIndexOfConversationType)
          val _tmpEditRevision: Int
          _tmpEditRevision = _stmt.getLong(_columnIndexOfEditRevision).toInt()
          val _tmpEditedAt: Long
          _tmpEditedAt = _stmt.getLong(_columnIndexOfEditedAt)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpDeleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp != 0
          val _tmpReplyTo: String?
          if (_stmt.isNull(_columnIndexOfReplyTo)) {
            _tmpReplyTo = null
          } else {
            _tmpReplyTo = _stmt.getText(_columnIndexOfReplyTo)
          }
          _item = MessageEntity(_tmpLocalSeq,_tmpMsgId,_tmpConvId,_tmpFromUid,_tmpToUid,_tmpMsgType,_tmpPayload,_tmpConversationType,_tmpEditRevision,_tmpEditedAt,_tmpTimestamp,_tmpStatus,_tmpDeleted,_tmpReplyTo)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads every row in the table, with no filter or order. Soft-deleted rows and all conversations
   * are included.
   */
  public override suspend fun listAll(): List<MessageEntity> {
    val _sql: String = "SELECT * FROM im_message_local"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfLocalSeq: Int = getColumnIndexOrThrow(_stmt, "local_seq")
        val _columnIndexOfMsgId: Int = getColumnIndexOrThrow(_stmt, "msg_id")
        val _columnIndexOfConvId: Int = getColumnIndexOrThrow(_stmt, "conv_id")
        val _columnIndexOfFromUid: Int = getColumnIndexOrThrow(_stmt, "from_uid")
        val _columnIndexOfToUid: Int = getColumnIndexOrThrow(_stmt, "to_uid")
        val _columnIndexOfMsgType: Int = getColumnIndexOrThrow(_stmt, "msg_type")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _columnIndexOfConversationType: Int = getColumnIndexOrThrow(_stmt, "conversation_type")
        val _columnIndexOfEditRevision: Int = getColumnIndexOrThrow(_stmt, "edit_revision")
        val _columnIndexOfEditedAt: Int = getColumnIndexOrThrow(_stmt, "edited_at")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfReplyTo: Int = getColumnIndexOrThrow(_stmt, "reply_to")
        val _result: MutableList<MessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpLocalSeq: Long
          _tmpLocalSeq = _stmt.getLong(_columnIndexOfLocalSeq)
          val _tmpMsgId: String
          _tmpMsgId = _stmt.getText(_columnIndexOfMsgId)
          val _tmpConvId: Long
          _tmpConvId = _stmt.getLong(_columnIndexOfConvId)
          val _tmpFromUid: Long
          _tmpFromUid = _stmt.getLong(_columnIndexOfFromUid)
          val _tmpToUid: Long
          _tmpToUid = _stmt.getLong(_columnIndexOfToUid)
          val _tmpMsgType: String
          _tmpMsgType = _stmt.getText(_columnIndexOfMsgType)
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          val _tmpConversationType: String
          _tmpConversationType = _stmt.getText(_columnIndexOfConversationType)
          val _tmpEditRevision: Int
          _tmpEditRevision = _stmt.getLong(_columnIndexOfEditRevision).toInt()
          val _tmpEditedAt: Long
          _tmpEditedAt = _stmt.getLong(_columnIndexOfEditedAt)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpDeleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp != 0
          val _tmpReplyTo: String?
          if (_stmt.isNull(_columnIndexOfReplyTo)) {
            _tmpReplyTo = null
          } else {
            _tmpReplyTo = _stmt.getText(_columnIndexOfReplyTo)
          }
          _item = MessageEntity(_tmpLocalSeq,_tmpMsgId,_tmpConvId,_tmpFromUid,_tmpToUid,_tmpMsgType,_tmpPayload,_tmpConversationType,_tmpEditRevision,_tmpEditedAt,_tmpTimestamp,_tmpStatus,_tmpDeleted,_tmpReplyTo)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Finds a non-deleted message by a reference that is either a bare msg_id or the composite
   * conversation_type:conv_id:from_uid:msg_id. For example, "group:5:7:abc" matches the row with
   * type "group", conv 5, sender 7 and msg_id "abc". The subquery counts matches of either form,
   * including deleted rows, and a row is returned only when that count is exactly 1. So an
   * ambiguous bare id gives null, and so does a single match that is deleted.
   */
  public override suspend fun findByMsgId(msgId: String): MessageEntity? {
    val _sql: String =
        "SELECT * FROM im_message_local WHERE (msg_id = ? OR conversation_type || ':' || conv_id || ':' || from_uid || ':' || msg_id = ?) AND deleted = 0 AND (SELECT COUNT(*) FROM im_message_local WHERE msg_id = ? OR conversation_type || ':' || conv_id || ':' || from_uid || ':' || msg_id = ?) = 1 LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The same reference fills all four slots: the two alternatives in the outer WHERE and the
        // same two alternatives inside the COUNT subquery.
        _stmt.bindText(_argIndex, msgId)
        _argIndex = 2
        _stmt.bindText(_argIndex, msgId)
        _argIndex = 3
        _stmt.bindText(_argIndex, msgId)
        _argIndex = 4
        _stmt.bindText(_argIndex, msgId)
        val _columnIndexOfLocalSeq: Int = getColumnIndexOrThrow(_stmt, "local_seq")
        val _columnIndexOfMsgId: Int = getColumnIndexOrThrow(_stmt, "msg_id")
        val _columnIndexOfConvId: Int = getColumnIndexOrThrow(_stmt, "conv_id")
        val _columnIndexOfFromUid: Int = getColumnIndexOrThrow(_stmt, "from_uid")
        val _columnIndexOfToUid: Int = getColumnIndexOrThrow(_stmt, "to_uid")
        val _columnIndexOfMsgType: Int = getColumnIndexOrThrow(_stmt, "msg_type")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _columnIndexOfConversationType: Int = getColumnIndexOrThrow(_stmt, "conversation_type")
        val _columnIndexOfEditRevision: Int = getColumnIndexOrThrow(_stmt, "edit_revision")
        val _columnIndexOfEditedAt: Int = getColumnIndexOrThrow(_stmt, "edited_at")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfReplyTo: Int = getColumnIndexOrThrow(_stmt, "reply_to")
        val _result: MessageEntity? = if (_stmt.step()) {
          val _tmpLocalSeq: Long
          _tmpLocalSeq = _stmt.getLong(_columnIndexOfLocalSeq)
          val _tmpMsgId: String
          _tmpMsgId = _stmt.getText(_columnIndexOfMsgId)
          val _tmpConvId: Long
          _tmpConvId = _stmt.getLong(_columnIndexOfConvId)
          val _tmpFromUid: Long
          _tmpFromUid = _stmt.getLong(_columnIndexOfFromUid)
          val _tmpToUid: Long
          _tmpToUid = _stmt.getLong(_columnIndexOfToUid)
          val _tmpMsgType: String
          _tmpMsgType = _stmt.getText(_columnIndexOfMsgType)
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          val _tmpConversationType: String
          _tmpConversationType = _stmt.getText(_columnIndexOfConversationType)
          val _tmpEditRevision: Int
          _tmpEditRevision = _stmt.getLong(_columnIndexOfEditRevision).toInt()
          val _tmpEditedAt: Long
          _tmpEditedAt = _stmt.getLong(_columnIndexOfEditedAt)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpDeleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp != 0
          val _tmpReplyTo: String?
          if (_stmt.isNull(_columnIndexOfReplyTo)) {
            _tmpReplyTo = null
          } else {
            _tmpReplyTo = _stmt.getText(_columnIndexOfReplyTo)
          }
          MessageEntity(
            localSeq = _tmpLocalSeq,
            msgId = _tmpMsgId,
            convId = _tmpConvId,
            fromUid = _tmpFromUid,
            toUid = _tmpToUid,
            msgType = _tmpMsgType,
            payload = _tmpPayload,
            conversationType = _tmpConversationType,
            editRevision = _tmpEditRevision,
            editedAt = _tmpEditedAt,
            timestamp = _tmpTimestamp,
            status = _tmpStatus,
            deleted = _tmpDeleted,
            replyTo = _tmpReplyTo,
          )
        } else {
          null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up a message by bare msg_id only, whether or not it is deleted. When several rows share
   * the id, LIMIT 1 without ORDER BY returns whichever one SQLite reaches first.
   */
  public override suspend fun findIncludingDeleted(msgId: String): MessageEntity? {
    val _sql: String = "SELECT * FROM im_message_local WHERE msg_id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, msgId)
        val _columnIndexOfLocalSeq: Int = getColumnIndexOrThrow(_stmt, "local_seq")
        val _columnIndexOfMsgId: Int = getColumnIndexOrThrow(_stmt, "msg_id")
        val _columnIndexOfConvId: Int = getColumnIndexOrThrow(_stmt, "conv_id")
        val _columnIndexOfFromUid: Int = getColumnIndexOrThrow(_stmt, "from_uid")
        val _columnIndexOfToUid: Int = getColumnIndexOrThrow(_stmt, "to_uid")
        val _columnIndexOfMsgType: Int = getColumnIndexOrThrow(_stmt, "msg_type")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _columnIndexOfConversationType: Int = getColumnIndexOrThrow(_stmt, "conversation_type")
        val _columnIndexOfEditRevision: Int = getColumnIndexOrThrow(_stmt, "edit_revision")
        val _columnIndexOfEditedAt: Int = getColumnIndexOrThrow(_stmt, "edited_at")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfReplyTo: Int = getColumnIndexOrThrow(_stmt, "reply_to")
        val _result: MessageEntity? = if (_stmt.step()) {
          val _tmpLocalSeq: Long
          _tmpLocalSeq = _stmt.getLong(_columnIndexOfLocalSeq)
          val _tmpMsgId: String
          _tmpMsgId = _stmt.getText(_columnIndexOfMsgId)
          val _tmpConvId: Long
          _tmpConvId = _stmt.getLong(_columnIndexOfConvId)
          val _tmpFromUid: Long
          _tmpFromUid = _stmt.getLong(_columnIndexOfFromUid)
          val _tmpToUid: Long
          _tmpToUid = _stmt.getLong(_columnIndexOfToUid)
          val _tmpMsgType: String
          _tmpMsgType = _stmt.getText(_columnIndexOfMsgType)
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          val _tmpConversationType: String
          _tmpConversationType = _stmt.getText(_columnIndexOfConversationType)
          val _tmpEditRevision: Int
          _tmpEditRevision = _stmt.getLong(_columnIndexOfEditRevision).toInt()
          val _tmpEditedAt: Long
          _tmpEditedAt = _stmt.getLong(_columnIndexOfEditedAt)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpDeleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp != 0
          val _tmpReplyTo: String?
          if (_stmt.isNull(_columnIndexOfReplyTo)) {
            _tmpReplyTo = null
          } else {
            _tmpReplyTo = _stmt.getText(_columnIndexOfReplyTo)
          }
          MessageEntity(
            localSeq = _tmpLocalSeq,
            msgId = _tmpMsgId,
            convId = _tmpConvId,
            fromUid = _tmpFromUid,
            toUid = _tmpToUid,
            msgType = _tmpMsgType,
            payload = _tmpPayload,
            conversationType = _tmpConversationType,
            editRevision = _tmpEditRevision,
            editedAt = _tmpEditedAt,
            timestamp = _tmpTimestamp,
            status = _tmpStatus,
            deleted = _tmpDeleted,
            replyTo = _tmpReplyTo,
          )
        } else {
          null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists the msg_id of every non-deleted message in one conversation that was sent by someone
   * other than myUid and whose status is not 'read'. The results feed naturally into
   * markKnownIncomingRead with the same conversation and uid.
   */
  public override suspend fun findUnreadMsgIds(convId: Long, myUid: Long): List<String> {
    val _sql: String =
        "\n        SELECT msg_id FROM im_message_local\n        WHERE conv_id = ? AND deleted = 0 AND from_uid != ? AND status != 'read'\n        "
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, convId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, myUid)
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          // Column 0 is msg_id, the only selected column, so no name lookup is needed.
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the highest local_seq in one conversation, counting deleted rows. COALESCE turns the
   * NULL that MAX gives for an empty conversation into 0. The value read here can be passed as
   * through to deleteConversationThrough to remove every row present at the time of the read.
   */
  public override suspend fun latestLocalSequence(convId: Long): Long {
    val _sql: String =
        "SELECT COALESCE(MAX(local_seq), 0) FROM im_message_local WHERE conv_id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, convId)
        val _result: Long
        if (_stmt.step()) {
          _result = _stmt.getLong(0)
        } else {
          _result = 0L
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Searches non-deleted 'text' messages of one conversation whose payload contains keyword,
   * newest first, for up to limit results. The keyword is wrapped in '%' by SQL concatenation. Any
   * '%' or '_' inside the keyword therefore still acts as a wildcard, and an empty keyword matches
   * every text message. SQLite's default LIKE ignores case for ASCII letters only. Rows that share
   * a timestamp come in no set order.
   */
  public override suspend fun searchTextMessages(
    convId: Long,
    keyword: String,
    limit: Int,
  ): List<MessageEntity> {
    val _sql: String =
        "\n        SELECT * FROM im_message_local\n        WHERE conv_id = ? AND deleted = 0\n        AND msg_type = 'text' AND payload LIKE '%' || ? || '%'\n        ORDER BY timestamp DESC\n        LIMIT ?\n        "
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, convId)
        _argIndex = 2
        _stmt.bindText(_argIndex, keyword)
        _argIndex = 3
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfLocalSeq: Int = getColumnIndexOrThrow(_stmt, "local_seq")
        val _columnIndexOfMsgId: Int = getColumnIndexOrThrow(_stmt, "msg_id")
        val _columnIndexOfConvId: Int = getColumnIndexOrThrow(_stmt, "conv_id")
        val _columnIndexOfFromUid: Int = getColumnIndexOrThrow(_stmt, "from_uid")
        val _columnIndexOfToUid: Int = getColumnIndexOrThrow(_stmt, "to_uid")
        val _columnIndexOfMsgType: Int = getColumnIndexOrThrow(_stmt, "msg_type")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _columnIndexOfConversationType: Int = getColumnIndexOrThrow(_stmt, "conversation_type")
        val _columnIndexOfEditRevision: Int = getColumnIndexOrThrow(_stmt, "edit_revision")
        val _columnIndexOfEditedAt: Int = getColumnIndexOrThrow(_stmt, "edited_at")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfReplyTo: Int = getColumnIndexOrThrow(_stmt, "reply_to")
        val _result: MutableList<MessageEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageEntity
          val _tmpLocalSeq: Long
          _tmpLocalSeq = _stmt.getLong(_columnIndexOfLocalSeq)
          val _tmpMsgId: String
          _tmpMsgId = _stmt.getText(_columnIndexOfMsgId)
          val _tmpConvId: Long
          _tmpConvId = _stmt.getLong(_columnIndexOfConvId)
          val _tmpFromUid: Long
          _tmpFromUid = _stmt.getLong(_columnIndexOfFromUid)
          val _tmpToUid: Long
          _tmpToUid = _stmt.getLong(_columnIndexOfToUid)
          val _tmpMsgType: String
          _tmpMsgType = _stmt.getText(_columnIndexOfMsgType)
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          val _tmpConversationType: String
          _tmpConversationType = _stmt.getText(_columnIndexOfConversationType)
          val _tmpEditRevision: Int
          _tmpEditRevision = _stmt.getLong(_columnIndexOfEditRevision).toInt()
          val _tmpEditedAt: Long
          _tmpEditedAt = _stmt.getLong(_columnIndexOfEditedAt)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpDeleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp != 0
          val _tmpReplyTo: String?
          if (_stmt.isNull(_columnIndexOfReplyTo)) {
            _tmpReplyTo = null
          } else {
            _tmpReplyTo = _stmt.getText(_columnIndexOfReplyTo)
          }
          _item = MessageEntity(_tmpLocalSeq,_tmpMsgId,_tmpConvId,_tmpFromUid,_tmpToUid,_tmpMsgType,_tmpPayload,_tmpConversationType,_tmpEditRevision,_tmpEditedAt,_tmpTimestamp,_tmpStatus,_tmpDeleted,_tmpReplyTo)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Moves one outgoing message, chosen by its full four-part key, from 'sending' to 'failed' if it
   * is not deleted, and returns the number of rows changed. A result of 0 means the row is
   * missing, deleted or already past 'sending'. So the return value tells the caller whether this
   * call made the change.
   */
  public override suspend fun failOutgoing(
    type: String,
    conv: Long,
    sender: Long,
    id: String,
  ): Int = performSuspending(__db, false, true) { _connection ->
    val _sql: String =
        "UPDATE im_message_local SET status='failed' WHERE conversation_type=? AND conv_id=? AND from_uid=? AND msg_id=? AND status='sending' AND deleted=0"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, type)
      _argIndex = 2
      _stmt.bindLong(_argIndex, conv)
      _argIndex = 3
      _stmt.bindLong(_argIndex, sender)
      _argIndex = 4
      _stmt.bindText(_argIndex, id)
      _stmt.step()
      // The changed-row count is read on the same connection, straight after the UPDATE is stepped
      // and inside the same transaction. Running any other statement first would report that
      // statement's count instead.
      getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  /**
   * Sets reply_to on the single row whose local_seq is seq. The reply argument cannot be null
   * here, so this method sets a reply and never clears one. An unknown seq changes nothing and
   * raises no error.
   */
  public override suspend fun updateReply(seq: Long, reply: String): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE im_message_local SET reply_to=? WHERE local_seq=?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, reply)
      _argIndex = 2
      _stmt.bindLong(_argIndex, seq)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Soft-deletes one message chosen by its full four-part key by setting deleted to 1. The row
   * stays in the table, so findExact and findIncludingDeleted still see it. Calling this again on
   * the same key is harmless, because the WHERE clause does not check the current flag.
   */
  public override suspend fun deleteExact(
    type: String,
    conv: Long,
    sender: Long,
    id: String,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String =
        "UPDATE im_message_local SET deleted=1 WHERE conversation_type=? AND conv_id=? AND from_uid=? AND msg_id=?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, type)
      _argIndex = 2
      _stmt.bindLong(_argIndex, conv)
      _argIndex = 3
      _stmt.bindLong(_argIndex, sender)
      _argIndex = 4
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Marks one message as 'read' in a conversation only when its sender is not uid, so the caller's
   * own messages with that id keep their status. Deleted rows are left alone.
   */
  public override suspend fun markIncomingRead(
    conv: Long,
    id: String,
    uid: Long,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String =
        "UPDATE im_message_local SET status='read' WHERE conv_id=? AND msg_id=? AND from_uid != ? AND deleted=0"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, conv)
      _argIndex = 2
      _stmt.bindText(_argIndex, id)
      _argIndex = 3
      _stmt.bindLong(_argIndex, uid)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Marks a batch of messages in one conversation as 'read', skipping those sent by uid and any
   * deleted rows. The whole UPDATE is a single statement in one transaction. An empty ids list
   * gives IN (), which matches nothing.
   */
  public override suspend fun markKnownIncomingRead(
    conv: Long,
    ids: List<String>,
    uid: Long,
  ): Unit {
    // The SQL text depends on ids.size, so it is built before the transaction starts. The uid
    // placeholder comes after the IN list, which is why its slot shifts with the list size.
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("UPDATE im_message_local SET status='read' WHERE conv_id=? AND msg_id IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(") AND from_uid != ")
    _stringBuilder.append("?")
    _stringBuilder.append(" AND deleted=0")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, conv)
        _argIndex = 2
        for (_item: String in ids) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // The uid slot follows the ids. With three ids they fill slots 2 to 4, and uid goes into
        // slot 5.
        _argIndex = 2 + _inputSize
        _stmt.bindLong(_argIndex, uid)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The counterpart of markIncomingRead for messages that uid sent. It sets status to 'read' only
   * when from_uid equals uid, in the given conversation, for non-deleted rows.
   */
  public override suspend fun markOutgoingRead(
    conv: Long,
    id: String,
    uid: Long,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String =
        "UPDATE im_message_local SET status='read' WHERE conv_id=? AND msg_id=? AND from_uid=? AND deleted=0"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, conv)
      _argIndex = 2
      _stmt.bindText(_argIndex, id)
      _argIndex = 3
      _stmt.bindLong(_argIndex, uid)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Sets the status of a message by bare msg_id, but only when exactly one row in the whole table
   * has that id, counting deleted rows. If two rows share "abc", the subquery returns 2 and
   * nothing is updated. The msg_id is bound twice, once for the outer WHERE and once for the
   * subquery.
   */
  public override suspend fun updateStatus(msgId: String, status: String): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String =
        "UPDATE im_message_local SET status = ? WHERE msg_id = ? AND (SELECT COUNT(*) FROM im_message_local WHERE msg_id = ?) = 1"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, status)
      _argIndex = 2
      _stmt.bindText(_argIndex, msgId)
      _argIndex = 3
      _stmt.bindText(_argIndex, msgId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Soft-deletes every row with this msg_id, across all conversations and senders. It differs from
   * deleteExact, which touches only the row that matches the full key.
   */
  public override suspend fun softDeleteByMsgId(msgId: String): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE im_message_local SET deleted = 1 WHERE msg_id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, msgId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes every row with this msg_id from the table for good, across all conversations. After
   * this, even findIncludingDeleted returns null for that id.
   */
  public override suspend fun deleteByMsgId(msgId: String): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM im_message_local WHERE msg_id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, msgId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes every row of one conversation for good, whether or not it is soft-deleted.
   */
  public override suspend fun deleteByConversation(convId: Long): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM im_message_local WHERE conv_id = ?"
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
   * Removes the rows of one conversation whose local_seq is at most through, inclusive. For
   * through 10, the rows with sequences 3 and 10 go and the row with 11 stays. Through 0 removes
   * only rows with local_seq 0 or lower.
   */
  public override suspend fun deleteConversationThrough(convId: Long, through: Long): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String =
        "DELETE FROM im_message_local WHERE conv_id = ? AND local_seq <= ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, convId)
      _argIndex = 2
      _stmt.bindLong(_argIndex, through)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Empties the whole message table in one write transaction. Every observed Flow on the table
   * then emits its empty result.
   */
  public override suspend fun clearAll(): Unit = performSuspending(__db, false, true) { _connection
      ->
    val _sql: String = "DELETE FROM im_message_local"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Reports that this class needs no type converters. Every column maps directly to a Long, String
   * or Int, and the Boolean deleted is converted inline to and from 0 and 1.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
