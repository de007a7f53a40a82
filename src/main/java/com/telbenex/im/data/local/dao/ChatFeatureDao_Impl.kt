/*
 * Implements ChatFeatureDao by preparing SQL on connections supplied by the RoomDatabase. Writes
 * go through two insert adapters built once in init; each binds an entity's fields to an INSERT OR
 * REPLACE statement and runs through performSuspending in a write transaction. One-shot reads use
 * performSuspending in read-only mode. observe() and observeBurnDeadlines() use createFlow on
 * chat_feature_state, so they run their query again whenever that table changes. Every prepared
 * statement is closed in a finally block, even when binding or reading throws.
 */
package com.telbenex.im.data.local.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.telbenex.im.data.local.entity.ChatFeatureState
import com.telbenex.im.data.local.entity.MessageMutationEntity

import kotlinx.coroutines.flow.Flow

import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class ChatFeatureDao_Impl(
    __db: RoomDatabase,
) : ChatFeatureDao {
  /**
   * Database whose connections every method borrows; it is assigned from the constructor parameter
   * in init.
   */
  private val __db: RoomDatabase

  /**
   * Reused by put() on each call, so the insert SQL and binding are defined only once.
   */
  private val __insertAdapterOfChatFeatureState: EntityInsertAdapter<ChatFeatureState>

  private val __insertAdapterOfMessageMutationEntity: EntityInsertAdapter<MessageMutationEntity>
  init {
    this.__db = __db
    // The binding positions must follow the column list in the SQL: key at 1, value at 2.
    this.__insertAdapterOfChatFeatureState = object : EntityInsertAdapter<ChatFeatureState>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `chat_feature_state` (`key`,`value`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ChatFeatureState) {
        statement.bindText(1, entity.key)
        statement.bindText(2, entity.value)
      }
    }
    // SQLite has no boolean type, so deleted is stored as 1 or 0; for example, true binds 1.
    this.__insertAdapterOfMessageMutationEntity = object : EntityInsertAdapter<MessageMutationEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `message_mutation` (`key`,`revision`,`editedAt`,`patch`,`deleted`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: MessageMutationEntity) {
        statement.bindText(1, entity.key)
        // revision is widened from Int because SQLite integers are bound as 64-bit longs.
        statement.bindLong(2, entity.revision.toLong())
        statement.bindLong(3, entity.editedAt)
        statement.bindText(4, entity.patch)
        val _tmp: Int = if (entity.deleted) 1 else 0
        statement.bindLong(5, _tmp.toLong())
      }
    }
  }

  /**
   * The arguments mean not read-only and inside a transaction, so a failed insert leaves the table
   * unchanged.
   */
  public override suspend fun put(state: ChatFeatureState): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfChatFeatureState.insert(_connection, state)
  }

  public override suspend fun putMutation(mutation: MessageMutationEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfMessageMutationEntity.insert(_connection, mutation)
  }

  public override suspend fun get(key: String): String? {
    val _sql: String = "SELECT value FROM chat_feature_state WHERE `key` = ?"
    // Read-only and outside a transaction; the result is null when no row has the key, and the
    // isNull check also turns a NULL column into null.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, key)
        val _result: String?
        if (_stmt.step()) {
          val _tmp: String?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(0)
          }
          _result = _tmp
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observe(key: String): Flow<String?> {
    val _sql: String = "SELECT value FROM chat_feature_state WHERE `key` = ?"
    // The table list makes the flow run again and emit after any write to chat_feature_state,
    // including writes to other keys, so collectors may see the same value repeated.
    return createFlow(__db, false, arrayOf("chat_feature_state")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, key)
        val _result: String?
        if (_stmt.step()) {
          val _tmp: String?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(0)
          }
          _result = _tmp
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeBurnDeadlines(): Flow<List<ChatFeatureState>> {
    val _sql: String = "SELECT * FROM chat_feature_state WHERE substr(`key`, 1, 5) = 'burn:'"
    return createFlow(__db, false, arrayOf("chat_feature_state")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are found by name because SELECT * fixes no order in the query text;
        // getColumnIndexOrThrow throws if a column is missing.
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfValue: Int = getColumnIndexOrThrow(_stmt, "value")
        val _result: MutableList<ChatFeatureState> = mutableListOf()
        while (_stmt.step()) {
          val _item: ChatFeatureState
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpValue: String
          _tmpValue = _stmt.getText(_columnIndexOfValue)
          _item = ChatFeatureState(_tmpKey,_tmpValue)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun pendingReads(): List<ChatFeatureState> {
    val _sql: String = "SELECT * FROM chat_feature_state WHERE substr(`key`, 1, 13) = 'pending-read:' ORDER BY `key`"
    // Same read-only, prefix-filtered scan as observeBurnDeadlines, but returned once instead of
    // observed.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfValue: Int = getColumnIndexOrThrow(_stmt, "value")
        val _result: MutableList<ChatFeatureState> = mutableListOf()
        // Rows arrive in key order, for example pending-read:a before pending-read:b.
        while (_stmt.step()) {
          val _item: ChatFeatureState
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpValue: String
          _tmpValue = _stmt.getText(_columnIndexOfValue)
          _item = ChatFeatureState(_tmpKey,_tmpValue)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun mutation(key: String): MessageMutationEntity? {
    val _sql: String = "SELECT * FROM message_mutation WHERE `key` = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, key)
        // Column indexes are looked up once, before step(), since at most one row is read.
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        val _columnIndexOfEditedAt: Int = getColumnIndexOrThrow(_stmt, "editedAt")
        val _columnIndexOfPatch: Int = getColumnIndexOrThrow(_stmt, "patch")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _result: MessageMutationEntity?
        if (_stmt.step()) {
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpRevision: Int
          // The stored 64-bit value is narrowed back to the Int that the adapter widened.
          _tmpRevision = _stmt.getLong(_columnIndexOfRevision).toInt()
          val _tmpEditedAt: Long
          _tmpEditedAt = _stmt.getLong(_columnIndexOfEditedAt)
          val _tmpPatch: String
          _tmpPatch = _stmt.getText(_columnIndexOfPatch)
          val _tmpDeleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
          // Any nonzero value reads as deleted, which matches the 1 or 0 the adapter writes.
          _tmpDeleted = _tmp != 0
          _result = MessageMutationEntity(_tmpKey,_tmpRevision,_tmpEditedAt,_tmpPatch,_tmpDeleted)
        } else {
          // A key with no stored mutation gives null rather than throwing.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deleting a key that has no row changes nothing and returns normally.
   */
  public override suspend fun remove(key: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM chat_feature_state WHERE `key` = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, key)
      // step() runs the DELETE; it produces no result rows to read.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * No type converters are needed, because every field maps straight to a text or integer
     * column.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
