/*
 * Implements FriendDao by running SQL on the RoomDatabase given to the constructor. Writes run
 * through performSuspending as a write transaction. Reads run through performSuspending read-only,
 * and observeFriends runs through createFlow, which reruns its query when im_friend_local is
 * invalidated. Every method prepares a statement, binds arguments by 1-based index, reads rows by
 * column index and closes the statement in a finally block. An entity maps to ten columns in a
 * fixed order, with booleans stored as 0 or 1 and absent nullable fields stored as SQL NULL.
 */
package com.telbenex.im.data.local.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.telbenex.im.data.local.entity.FriendEntity
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("ClassName", "RedundantVisibilityModifier", "RemoveRedundantQualifierName", "unused", "UNCHECKED_CAST", "UnusedImport")
public class FriendDao_Impl(
  __db: RoomDatabase,
) : FriendDao {
  /**
   * Source of the connection that each performSuspending or createFlow block receives. This class
   * keeps no other state.
   */
  private val __db: RoomDatabase

  /**
   * Shared by every upsertAll call. Because of INSERT OR REPLACE, a row that clashes on a key is
   * deleted and written again whole, so no columns are merged from the old row.
   */
  private val __insertAdapterOfFriendEntity: EntityInsertAdapter<FriendEntity>

  init {
    this.__db = __db
    this.__insertAdapterOfFriendEntity = object : EntityInsertAdapter<FriendEntity>() {
      // The column order here sets the bind indexes 1 to 10 used in bind below, so the two must
      // change together.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `im_friend_local` (`owner_id`,`friend_id`,`name`,`remark`,`avatar`,`status`,`created_at`,`deleted`,`user_status`,`user_deleted`) VALUES (?,?,?,?,?,?,?,?,?,?)"

      // Writes one entity into the ten placeholders, in the column order given in createQuery.
      protected override fun bind(statement: SQLiteStatement, entity: FriendEntity) {
        statement.bindLong(1, entity.ownerId)
        statement.bindLong(2, entity.friendId)
        statement.bindText(3, entity.name)
        val _tmpRemark: String? = entity.remark
        // A null remark is stored as NULL rather than as text, so COALESCE(remark, name) in
        // observeFriends falls back to the name.
        if (_tmpRemark == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpRemark)
        }
        val _tmpAvatar: String? = entity.avatar
        if (_tmpAvatar == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpAvatar)
        }
        statement.bindLong(6, entity.status.toLong())
        statement.bindLong(7, entity.createdAt)
        // Booleans are stored as 0 or 1 because the queries filter on deleted = 0.
        val _tmp: Int = if (entity.deleted) 1 else 0
        statement.bindLong(8, _tmp.toLong())
        val _tmpUserStatus: Int? = entity.userStatus
        if (_tmpUserStatus == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpUserStatus.toLong())
        }
        val _tmp_1: Int = if (entity.userDeleted) 1 else 0
        statement.bindLong(10, _tmp_1.toLong())
      }
    }
  }

  /**
   * The flags mean not read-only and inside a transaction. The whole list is therefore written as
   * one unit, and if any row throws, the batch is rolled back.
   */
  public override suspend fun upsertAll(items: List<FriendEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfFriendEntity.insert(_connection, items)
  }

  public override fun observeFriends(ownerId: Long): Flow<List<FriendEntity>> {
    val _sql: String = "SELECT * FROM im_friend_local WHERE owner_id = ? AND deleted = 0 ORDER BY COALESCE(remark, name) COLLATE NOCASE ASC"
    // The false means no transaction. The flow emits a list when collected and again after any
    // write that invalidates im_friend_local, such as upsertAll, markDeleted or clearAll.
    return createFlow(__db, false, arrayOf("im_friend_local")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The owner is the only argument, at index 1.
        _stmt.bindLong(_argIndex, ownerId)
        // Throws if the result has no column with this name, instead of reading the wrong column.
        val _columnIndexOfOwnerId: Int = getColumnIndexOrThrow(_stmt, "owner_id")
        val _columnIndexOfFriendId: Int = getColumnIndexOrThrow(_stmt, "friend_id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfRemark: Int = getColumnIndexOrThrow(_stmt, "remark")
        val _columnIndexOfAvatar: Int = getColumnIndexOrThrow(_stmt, "avatar")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfUserStatus: Int = getColumnIndexOrThrow(_stmt, "user_status")
        val _columnIndexOfUserDeleted: Int = getColumnIndexOrThrow(_stmt, "user_deleted")
        val _result: MutableList<FriendEntity> = mutableListOf()
        // step returns false after the last row, so an owner with no live friends gives an empty
        // list, not null.
        while (_stmt.step()) {
          val _item: FriendEntity
          val _tmpOwnerId: Long
          _tmpOwnerId = _stmt.getLong(_columnIndexOfOwnerId)
          val _tmpFriendId: Long
          _tmpFriendId = _stmt.getLong(_columnIndexOfFriendId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpRemark: String?
          if (_stmt.isNull(_columnIndexOfRemark)) {
            _tmpRemark = null
          } else {
            _tmpRemark = _stmt.getText(_columnIndexOfRemark)
          }
          val _tmpAvatar: String?
          if (_stmt.isNull(_columnIndexOfAvatar)) {
            _tmpAvatar = null
          } else {
            _tmpAvatar = _stmt.getText(_columnIndexOfAvatar)
          }
          val _tmpStatus: Int
          // The stored INTEGER is read as a Long and narrowed with toInt.
          _tmpStatus = _stmt.getLong(_columnIndexOfStatus).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpDeleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
          // Any non-zero value reads as true, so both 1 and 2 would mean deleted.
          _tmpDeleted = _tmp != 0
          val _tmpUserStatus: Int?
          if (_stmt.isNull(_columnIndexOfUserStatus)) {
            _tmpUserStatus = null
          } else {
            _tmpUserStatus = _stmt.getLong(_columnIndexOfUserStatus).toInt()
          }
          val _tmpUserDeleted: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfUserDeleted).toInt()
          _tmpUserDeleted = _tmp_1 != 0
          _item = FriendEntity(_tmpOwnerId,_tmpFriendId,_tmpName,_tmpRemark,_tmpAvatar,_tmpStatus,_tmpCreatedAt,_tmpDeleted,_tmpUserStatus,_tmpUserDeleted)
          _result.add(_item)
        }
        // This list is the value the flow emits for this run of the query.
        _result
      } finally {
        // Releases the statement even when binding or reading throws.
        _stmt.close()
      }
    }
  }

  public override suspend fun listAll(): List<FriendEntity> {
    val _sql: String = "SELECT * FROM im_friend_local"
    // Read-only and with no filter. It returns soft-deleted rows and rows of every owner.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfOwnerId: Int = getColumnIndexOrThrow(_stmt, "owner_id")
        val _columnIndexOfFriendId: Int = getColumnIndexOrThrow(_stmt, "friend_id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfRemark: Int = getColumnIndexOrThrow(_stmt, "remark")
        val _columnIndexOfAvatar: Int = getColumnIndexOrThrow(_stmt, "avatar")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfUserStatus: Int = getColumnIndexOrThrow(_stmt, "user_status")
        val _columnIndexOfUserDeleted: Int = getColumnIndexOrThrow(_stmt, "user_deleted")
        val _result: MutableList<FriendEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: FriendEntity
          val _tmpOwnerId: Long
          _tmpOwnerId = _stmt.getLong(_columnIndexOfOwnerId)
          val _tmpFriendId: Long
          _tmpFriendId = _stmt.getLong(_columnIndexOfFriendId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpRemark: String?
          if (_stmt.isNull(_columnIndexOfRemark)) {
            _tmpRemark = null
          } else {
            _tmpRemark = _stmt.getText(_columnIndexOfRemark)
          }
          val _tmpAvatar: String?
          if (_stmt.isNull(_columnIndexOfAvatar)) {
            _tmpAvatar = null
          } else {
            _tmpAvatar = _stmt.getText(_columnIndexOfAvatar)
          }
          val _tmpStatus: Int
          _tmpStatus = _stmt.getLong(_columnIndexOfStatus).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpDeleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp != 0
          val _tmpUserStatus: Int?
          if (_stmt.isNull(_columnIndexOfUserStatus)) {
            _tmpUserStatus = null
          } else {
            _tmpUserStatus = _stmt.getLong(_columnIndexOfUserStatus).toInt()
          }
          val _tmpUserDeleted: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfUserDeleted).toInt()
          _tmpUserDeleted = _tmp_1 != 0
          _item = FriendEntity(_tmpOwnerId,_tmpFriendId,_tmpName,_tmpRemark,_tmpAvatar,_tmpStatus,_tmpCreatedAt,_tmpDeleted,_tmpUserStatus,_tmpUserDeleted)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun findById(ownerId: Long, friendId: Long): FriendEntity? {
    val _sql: String = "SELECT * FROM im_friend_local WHERE owner_id = ? AND friend_id = ? AND deleted = 0 LIMIT 1"
    // Because of LIMIT 1, at most one step is taken. The result is null when no row matches or
    // when the only match is soft-deleted.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, ownerId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, friendId)
        val _columnIndexOfOwnerId: Int = getColumnIndexOrThrow(_stmt, "owner_id")
        val _columnIndexOfFriendId: Int = getColumnIndexOrThrow(_stmt, "friend_id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfRemark: Int = getColumnIndexOrThrow(_stmt, "remark")
        val _columnIndexOfAvatar: Int = getColumnIndexOrThrow(_stmt, "avatar")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfUserStatus: Int = getColumnIndexOrThrow(_stmt, "user_status")
        val _columnIndexOfUserDeleted: Int = getColumnIndexOrThrow(_stmt, "user_deleted")
        val _result: FriendEntity?
        if (_stmt.step()) {
          val _tmpOwnerId: Long
          _tmpOwnerId = _stmt.getLong(_columnIndexOfOwnerId)
          val _tmpFriendId: Long
          _tmpFriendId = _stmt.getLong(_columnIndexOfFriendId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpRemark: String?
          if (_stmt.isNull(_columnIndexOfRemark)) {
            _tmpRemark = null
          } else {
            _tmpRemark = _stmt.getText(_columnIndexOfRemark)
          }
          val _tmpAvatar: String?
          if (_stmt.isNull(_columnIndexOfAvatar)) {
            _tmpAvatar = null
          } else {
            _tmpAvatar = _stmt.getText(_columnIndexOfAvatar)
          }
          val _tmpStatus: Int
          _tmpStatus = _stmt.getLong(_columnIndexOfStatus).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpDeleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp != 0
          val _tmpUserStatus: Int?
          if (_stmt.isNull(_columnIndexOfUserStatus)) {
            _tmpUserStatus = null
          } else {
            _tmpUserStatus = _stmt.getLong(_columnIndexOfUserStatus).toInt()
          }
          val _tmpUserDeleted: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfUserDeleted).toInt()
          _tmpUserDeleted = _tmp_1 != 0
          _result = FriendEntity(_tmpOwnerId,_tmpFriendId,_tmpName,_tmpRemark,_tmpAvatar,_tmpStatus,_tmpCreatedAt,_tmpDeleted,_tmpUserStatus,_tmpUserDeleted)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updateAccount(
    owner: Long,
    userId: Long,
    status: Int?,
    userDeleted: Boolean,
  ): Unit {
    // Matches rows whatever their deleted flag, so a soft-deleted friend also gets the new account
    // state.
    val _sql: String = "UPDATE im_friend_local SET user_status=?,user_deleted=? WHERE owner_id=? AND friend_id=?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // A null status is bound as NULL and clears user_status, rather than leaving the old value
        // in place.
        if (status == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, status.toLong())
        }
        _argIndex = 2
        val _tmp: Int = if (userDeleted) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _argIndex = 3
        _stmt.bindLong(_argIndex, owner)
        _argIndex = 4
        _stmt.bindLong(_argIndex, userId)
        // One step runs the UPDATE. If no row matches, nothing changes and no error is raised.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun markDeleted(ownerId: Long, friendId: Long): Unit {
    // Soft delete: the row stays in the table but findById and observeFriends stop returning it. A
    // later upsertAll with deleted = false makes it visible again.
    val _sql: String = "UPDATE im_friend_local SET deleted = 1 WHERE owner_id = ? AND friend_id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, ownerId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, friendId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun markMissingDeleted(ownerId: Long, activeIds: List<Long>): Unit {
    // The SQL is built on each call because the number of placeholders equals activeIds.size. For
    // example, for [5, 9] the statement ends in NOT IN (?,?).
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("UPDATE im_friend_local SET deleted = 1 WHERE owner_id = ")
    _stringBuilder.append("?")
    _stringBuilder.append(" AND friend_id NOT IN (")
    val _inputSize: Int = activeIds.size
    // With an empty activeIds nothing is appended, which gives NOT IN (). SQLite treats that as
    // true for every row, so every friend of the owner is marked deleted.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, ownerId)
        // The list values start at index 2 because index 1 holds ownerId. For [5, 9], 5 is bound
        // at 2 and 9 at 3.
        _argIndex = 2
        for (_item: Long in activeIds) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearAll(): Unit {
    // Hard delete of every row for all owners, including soft-deleted ones.
    val _sql: String = "DELETE FROM im_friend_local"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * No type converters are needed because every field maps directly to INTEGER or TEXT.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
