/*
 * Stores groups and their members in two local SQLite tables through Room, and reads them back as
 * entities. A read runs either once, in a suspending call, or as a Flow that runs the query again
 * whenever its tables change. Two insert adapters turn a GroupEntity or GroupMemberEntity into an
 * INSERT OR REPLACE, and every read finds its columns by name and passes the values to the same
 * constructors in the same order. Removal is mostly soft: the mark methods set deleted to 1. The
 * filtered reads skip those rows, while the list-all methods, the find methods, observeGroup and
 * the conversation-sender query still return them. Only the two clear methods delete rows, one
 * whole table per call.
 */
package com.telbenex.im.data.local.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.telbenex.im.data.local.entity.GroupEntity
import com.telbenex.im.data.local.entity.GroupMemberEntity
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Implements GroupDao on top of one RoomDatabase. Its only state is the database and the two
 * insert adapters built in init. Each query method prepares its own statement and closes it in a
 * finally or use block, so no statement is shared between calls.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class GroupDao_Impl(
  __db: RoomDatabase,
) : GroupDao {
  /**
   * The database handed to every performSuspending and createFlow call. It supplies the
   * connection, the transaction and the table-change tracking that the Flow methods rely on.
   */
  private val __db: RoomDatabase

  /**
   * Writes GroupEntity rows into im_group_local for upsert and upsertAll. It is built once in init
   * and reused by every call.
   */
  private val __insertAdapterOfGroupEntity: EntityInsertAdapter<GroupEntity>

  /**
   * Writes GroupMemberEntity rows into im_group_member_local for upsertMembers. It is built once
   * in init and reused by every call.
   */
  private val __insertAdapterOfGroupMemberEntity: EntityInsertAdapter<GroupMemberEntity>
  /**
   * Assigns the database first and then builds the adapters. The three fields are vals with no
   * initializer, so each must be set exactly once here before any DAO method runs.
   */
  init {
    this.__db = __db
    // INSERT OR REPLACE means a row that clashes with an existing one on a uniqueness constraint
    // of im_group_local is deleted and the new row written in its place. Calling upsert twice with
    // the same key leaves one row, holding the second entity's values.
    this.__insertAdapterOfGroupEntity = object : EntityInsertAdapter<GroupEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `im_group_local` (`group_id`,`name`,`avatar`,`owner_id`,`notice`,`member_count`,`created_at`,`updated_at`,`deleted`) VALUES (?,?,?,?,?,?,?,?,?)"

      // Placeholder positions are 1-based and must match the column order in createQuery: group_id
      // at 1 through deleted at 9. Reordering either side without the other would write values
      // into the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: GroupEntity) {
        statement.bindLong(1, entity.groupId)
        statement.bindText(2, entity.name)
        // Nullable fields are copied into a local first, so the null check and the bind see the
        // same value. A null avatar is stored as SQL NULL rather than as text.
        val _tmpAvatar: String? = entity.avatar
        if (_tmpAvatar == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpAvatar)
        }
        statement.bindLong(4, entity.ownerId)
        val _tmpNotice: String? = entity.notice
        if (_tmpNotice == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpNotice)
        }
        // The Int member count is widened to Long because SQLite statements bind integers only as
        // 64-bit values. It is narrowed back with toInt() when read.
        statement.bindLong(6, entity.memberCount.toLong())
        statement.bindLong(7, entity.createdAt)
        statement.bindLong(8, entity.updatedAt)
        // The Boolean is stored as 1 for true and 0 for false. The reads turn any nonzero value
        // back into true, and the filters in the SQL compare against 0 and 1.
        val _tmp: Int = if (entity.deleted) 1 else 0
        statement.bindLong(9, _tmp.toLong())
      }
    }
    // Same replace-on-conflict behaviour as the group adapter, over the thirteen member columns. A
    // re-sync of the same member overwrites every column, including deleted, user_status and
    // user_deleted.
    this.__insertAdapterOfGroupMemberEntity = object : EntityInsertAdapter<GroupMemberEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `im_group_member_local` (`group_id`,`user_id`,`nickname`,`avatar`,`role`,`mute_until`,`joined_at`,`deleted`,`user_status`,`user_deleted`,`public_nickname`,`username`,`remark`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Binds the thirteen placeholders in the column order of createQuery. The position of
      // user_status (9) and user_deleted (10) matters because updateAccount later rewrites just
      // those two columns.
      protected override fun bind(statement: SQLiteStatement, entity: GroupMemberEntity) {
        statement.bindLong(1, entity.groupId)
        statement.bindLong(2, entity.userId)
        statement.bindText(3, entity.nickname)
        val _tmpAvatar: String? = entity.avatar
        if (_tmpAvatar == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpAvatar)
        }
        statement.bindLong(5, entity.role.toLong())
        // A null muteUntil is stored as SQL NULL. The reads map NULL back to null, so null and 0
        // stay distinct.
        val _tmpMuteUntil: Long? = entity.muteUntil
        if (_tmpMuteUntil == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmpMuteUntil)
        }
        statement.bindLong(7, entity.joinedAt)
        val _tmp: Int = if (entity.deleted) 1 else 0
        statement.bindLong(8, _tmp.toLong())
        // A null userStatus becomes SQL NULL. knownMemberAccount depends on that NULL, because its
        // WHERE clause only accepts rows with a non-null user_status or user_deleted set to 1.
        val _tmpUserStatus: Int? = entity.userStatus
        if (_tmpUserStatus == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpUserStatus.toLong())
        }
        val _tmp_1: Int = if (entity.userDeleted) 1 else 0
        statement.bindLong(10, _tmp_1.toLong())
        // These three text fields are bound without a null branch, because the entity types them
        // as non-null String. The reads likewise use getText with no isNull check.
        statement.bindText(11, entity.publicNickname)
        statement.bindText(12, entity.username)
        statement.bindText(13, entity.remark)
      }
    }
  }

  /**
   * Writes the whole list through one adapter call. The flags ask for a writable connection
   * (false) inside a transaction (true), so if any row fails the whole batch is rolled back. An
   * empty list writes nothing.
   */
  public override suspend fun upsertAll(items: List<GroupEntity>): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfGroupEntity.insert(_connection, items)
  }

  /**
   * Single-entity form of upsertAll, with the same writable-transaction flags and the same
   * replace-on-conflict rule.
   */
  public override suspend fun upsert(entity: GroupEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfGroupEntity.insert(_connection, entity)
  }

  /**
   * Writes all members in one transaction. Each row replaces any clashing member row in full, so
   * fields missing from the new entity are not merged from the old row.
   */
  public override suspend fun upsertMembers(items: List<GroupMemberEntity>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfGroupMemberEntity.insert(_connection, items)
  }

  /**
   * Picks one representative row of account state for a user across all groups, or null when no
   * live row carries any. Only rows not soft-deleted and with either a known status or the deleted
   * flag set qualify.
   */
  public override suspend fun knownMemberAccount(userId: Long): GroupMemberEntity? {
    // Example for user 7. Row A has user_deleted 0 and user_status 3. Row B has user_deleted 0 and
    // user_status NULL, so the WHERE drops it. Row C has user_deleted 1 and user_status NULL. C
    // wins because user_deleted DESC puts 1 first. Without C, A beats a row with status 5 because
    // user_status sorts ascending.
    val _sql: String =
        "SELECT * FROM im_group_member_local WHERE user_id=? AND deleted=0 AND (user_status IS NOT NULL OR user_deleted=1) ORDER BY user_deleted DESC, user_status ASC LIMIT 1"
    // Runs on a read-only connection without a transaction. The block's last expression becomes
    // the suspending result.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, userId)
        // Columns are located by name rather than position, so the result does not depend on the
        // table's column order. A missing column throws instead of returning a wrong value.
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "group_id")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "user_id")
        val _columnIndexOfNickname: Int = getColumnIndexOrThrow(_stmt, "nickname")
        val _columnIndexOfAvatar: Int = getColumnIndexOrThrow(_stmt, "avatar")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfMuteUntil: Int = getColumnIndexOrThrow(_stmt, "mute_until")
        val _columnIndexOfJoinedAt: Int = getColumnIndexOrThrow(_stmt, "joined_at")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfUserStatus: Int = getColumnIndexOrThrow(_stmt, "user_status")
        val _columnIndexOfUserDeleted: Int = getColumnIndexOrThrow(_stmt, "user_deleted")
        val _columnIndexOfPublicNickname: Int = getColumnIndexOrThrow(_stmt, "public_nickname")
        val _columnIndexOfUsername: Int = getColumnIndexOrThrow(_stmt, "username")
        val _columnIndexOfRemark: Int = getColumnIndexOrThrow(_stmt, "remark")
        // Only the first row is read; LIMIT 1 already caps the result. If step() finds no row, the
        // result is null rather than an exception.
        val _result: GroupMemberEntity?
        if (_stmt.step()) {
          val _tmpGroupId: Long
          _tmpGroupId = _stmt.getLong(_columnIndexOfGroupId)
          val _tmpUserId: Long
          _tmpUserId = _stmt.getLong(_columnIndexOfUserId)
          val _tmpNickname: String
          _tmpNickname = _stmt.getText(_columnIndexOfNickname)
          val _tmpAvatar: String?
          if (_stmt.isNull(_columnIndexOfAvatar)) {
            _tmpAvatar = null
          } else {
            _tmpAvatar = _stmt.getText(_columnIndexOfAvatar)
          }
          val _tmpRole: Int
          // The stored value is read as Long and narrowed with toInt(), which keeps only the low
          // 32 bits. Values inside the Int range come back unchanged.
          _tmpRole = _stmt.getLong(_columnIndexOfRole).toInt()
          val _tmpMuteUntil: Long?
          if (_stmt.isNull(_columnIndexOfMuteUntil)) {
            _tmpMuteUntil = null
          } else {
            _tmpMuteUntil = _stmt.getLong(_columnIndexOfMuteUntil)
          }
          val _tmpJoinedAt: Long
          _tmpJoinedAt = _stmt.getLong(_columnIndexOfJoinedAt)
          val _tmpDeleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
          // Any nonzero stored value reads as true, not just 1.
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
          val _tmpPublicNickname: String
          _tmpPublicNickname = _stmt.getText(_columnIndexOfPublicNickname)
          val _tmpUsername: String
          _tmpUsername = _stmt.getText(_columnIndexOfUsername)
          val _tmpRemark: String
          _tmpRemark = _stmt.getText(_columnIndexOfRemark)
          // The arguments are positional, so they must follow the GroupMemberEntity constructor
          // order exactly. The same order is used by every member read in this class.
          _result = GroupMemberEntity(_tmpGroupId,_tmpUserId,_tmpNickname,_tmpAvatar,_tmpRole,_tmpMuteUntil,_tmpJoinedAt,_tmpDeleted,_tmpUserStatus,_tmpUserDeleted,_tmpPublicNickname,_tmpUsername,_tmpRemark)
        } else {
          _result = null
        }
        _result
      } finally {
        // The statement is closed on both the normal and the throwing path, so a mapping failure
        // does not leave it open on the connection.
        _stmt.close()
      }
    }
  }

  /**
   * Returns the members of one group that are not soft-deleted. The SQL has no ORDER BY, so the
   * order of the list is whatever SQLite yields.
   */
  public override suspend fun listMembers(groupId: Long): List<GroupMemberEntity> {
    val _sql: String = "SELECT * FROM im_group_member_local WHERE group_id = ? AND deleted = 0"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, groupId)
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "group_id")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "user_id")
        val _columnIndexOfNickname: Int = getColumnIndexOrThrow(_stmt, "nickname")
        val _columnIndexOfAvatar: Int = getColumnIndexOrThrow(_stmt, "avatar")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfMuteUntil: Int = getColumnIndexOrThrow(_stmt, "mute_until")
        val _columnIndexOfJoinedAt: Int = getColumnIndexOrThrow(_stmt, "joined_at")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfUserStatus: Int = getColumnIndexOrThrow(_stmt, "user_status")
        val _columnIndexOfUserDeleted: Int = getColumnIndexOrThrow(_stmt, "user_deleted")
        val _columnIndexOfPublicNickname: Int = getColumnIndexOrThrow(_stmt, "public_nickname")
        val _columnIndexOfUsername: Int = getColumnIndexOrThrow(_stmt, "username")
        val _columnIndexOfRemark: Int = getColumnIndexOrThrow(_stmt, "remark")
        val _result: MutableList<GroupMemberEntity> = mutableListOf()
        // Each step() advances one row and the loop ends when rows run out. A group with no live
        // members gives an empty list, not null.
        while (_stmt.step()) {
          val _item: GroupMemberEntity
          val _tmpGroupId: Long
          _tmpGroupId = _stmt.getLong(_columnIndexOfGroupId)
          val _tmpUserId: Long
          _tmpUserId = _stmt.getLong(_columnIndexOfUserId)
          val _tmpNickname: String
          _tmpNickname = _stmt.getText(_columnIndexOfNickname)
          val _tmpAvatar: String?
          if (_stmt.isNull(_columnIndexOfAvatar)) {
            _tmpAvatar = null
          } else {
            _tmpAvatar = _stmt.getText(_columnIndexOfAvatar)
          }
          val _tmpRole: Int
          _tmpRole = _stmt.getLong(_columnIndexOfRole).toInt()
          val _tmpMuteUntil: Long?
          if (_stmt.isNull(_columnIndexOfMuteUntil)) {
            _tmpMuteUntil = null
          } else {
            _tmpMuteUntil = _stmt.getLong(_columnIndexOfMuteUntil)
          }
          val _tmpJoinedAt: Long
          _tmpJoinedAt = _stmt.getLong(_columnIndexOfJoinedAt)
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
          val _tmpPublicNickname: String
          _tmpPublicNickname = _stmt.getText(_columnIndexOfPublicNickname)
          val _tmpUsername: String
          _tmpUsername = _stmt.getText(_columnIndexOfUsername)
          val _tmpRemark: String
          _tmpRemark = _stmt.getText(_columnIndexOfRemark)
          _item = GroupMemberEntity(_tmpGroupId,_tmpUserId,_tmpNickname,_tmpAvatar,_tmpRole,_tmpMuteUntil,_tmpJoinedAt,_tmpDeleted,_tmpUserStatus,_tmpUserDeleted,_tmpPublicNickname,_tmpUsername,_tmpRemark)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the live groups sorted by name, ignoring case. A new list is emitted after each change
   * to im_group_local that Room tracks.
   */
  public override fun observeGroups(): Flow<List<GroupEntity>> {
    val _sql: String = "SELECT * FROM im_group_local WHERE deleted = 0 ORDER BY name COLLATE NOCASE ASC"
    // createFlow runs the block once on collection and again each time a listed table is
    // invalidated. Only im_group_local is listed, because the query reads no other table.
    return createFlow(__db, false, arrayOf("im_group_local")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "group_id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfAvatar: Int = getColumnIndexOrThrow(_stmt, "avatar")
        val _columnIndexOfOwnerId: Int = getColumnIndexOrThrow(_stmt, "owner_id")
        val _columnIndexOfNotice: Int = getColumnIndexOrThrow(_stmt, "notice")
        val _columnIndexOfMemberCount: Int = getColumnIndexOrThrow(_stmt, "member_count")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _result: MutableList<GroupEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: GroupEntity
          val _tmpGroupId: Long
          _tmpGroupId = _stmt.getLong(_columnIndexOfGroupId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpAvatar: String?
          if (_stmt.isNull(_columnIndexOfAvatar)) {
            _tmpAvatar = null
          } else {
            _tmpAvatar = _stmt.getText(_columnIndexOfAvatar)
          }
          val _tmpOwnerId: Long
          _tmpOwnerId = _stmt.getLong(_columnIndexOfOwnerId)
          val _tmpNotice: String?
          if (_stmt.isNull(_columnIndexOfNotice)) {
            _tmpNotice = null
          } else {
            _tmpNotice = _stmt.getText(_columnIndexOfNotice)
          }
          val _tmpMemberCount: Int
          _tmpMemberCount = _stmt.getLong(_columnIndexOfMemberCount).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpDeleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp != 0
          _item = GroupEntity(_tmpGroupId,_tmpName,_tmpAvatar,_tmpOwnerId,_tmpNotice,_tmpMemberCount,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeleted)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot read of every group row, soft-deleted ones included, with no ordering. It fits
   * callers that must see rows whose deleted flag is 1.
   */
  public override suspend fun listAllGroups(): List<GroupEntity> {
    val _sql: String = "SELECT * FROM im_group_local"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "group_id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfAvatar: Int = getColumnIndexOrThrow(_stmt, "avatar")
        val _columnIndexOfOwnerId: Int = getColumnIndexOrThrow(_stmt, "owner_id")
        val _columnIndexOfNotice: Int = getColumnIndexOrThrow(_stmt, "notice")
        val _columnIndexOfMemberCount: Int = getColumnIndexOrThrow(_stmt, "member_count")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _result: MutableList<GroupEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: GroupEntity
          val _tmpGroupId: Long
          _tmpGroupId = _stmt.getLong(_columnIndexOfGroupId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpAvatar: String?
          if (_stmt.isNull(_columnIndexOfAvatar)) {
            _tmpAvatar = null
          } else {
            _tmpAvatar = _stmt.getText(_columnIndexOfAvatar)
          }
          val _tmpOwnerId: Long
          _tmpOwnerId = _stmt.getLong(_columnIndexOfOwnerId)
          val _tmpNotice: String?
          if (_stmt.isNull(_columnIndexOfNotice)) {
            _tmpNotice = null
          } else {
            _tmpNotice = _stmt.getText(_columnIndexOfNotice)
          }
          val _tmpMemberCount: Int
          _tmpMemberCount = _stmt.getLong(_columnIndexOfMemberCount).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpDeleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp != 0
          _item = GroupEntity(_tmpGroupId,_tmpName,_tmpAvatar,_tmpOwnerId,_tmpNotice,_tmpMemberCount,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeleted)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot read of every member row in every group, with deleted rows included and no ordering.
   */
  public override suspend fun listAllMembers(): List<GroupMemberEntity> {
    val _sql: String = "SELECT * FROM im_group_member_local"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "group_id")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "user_id")
        val _columnIndexOfNickname: Int = getColumnIndexOrThrow(_stmt, "nickname")
        val _columnIndexOfAvatar: Int = getColumnIndexOrThrow(_stmt, "avatar")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfMuteUntil: Int = getColumnIndexOrThrow(_stmt, "mute_until")
        val _columnIndexOfJoinedAt: Int = getColumnIndexOrThrow(_stmt, "joined_at")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfUserStatus: Int = getColumnIndexOrThrow(_stmt, "user_status")
        val _columnIndexOfUserDeleted: Int = getColumnIndexOrThrow(_stmt, "user_deleted")
        val _columnIndexOfPublicNickname: Int = getColumnIndexOrThrow(_stmt, "public_nickname")
        val _columnIndexOfUsername: Int = getColumnIndexOrThrow(_stmt, "username")
        val _columnIndexOfRemark: Int = getColumnIndexOrThrow(_stmt, "remark")
        val _result: MutableList<GroupMemberEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: GroupMemberEntity
          val _tmpGroupId: Long
          _tmpGroupId = _stmt.getLong(_columnIndexOfGroupId)
          val _tmpUserId: Long
          _tmpUserId = _stmt.getLong(_columnIndexOfUserId)
          val _tmpNickname: String
          _tmpNickname = _stmt.getText(_columnIndexOfNickname)
          val _tmpAvatar: String?
          if (_stmt.isNull(_columnIndexOfAvatar)) {
            _tmpAvatar = null
          } else {
            _tmpAvatar = _stmt.getText(_columnIndexOfAvatar)
          }
          val _tmpRole: Int
          _tmpRole = _stmt.getLong(_columnIndexOfRole).toInt()
          val _tmpMuteUntil: Long?
          if (_stmt.isNull(_columnIndexOfMuteUntil)) {
            _tmpMuteUntil = null
          } else {
            _tmpMuteUntil = _stmt.getLong(_columnIndexOfMuteUntil)
          }
          val _tmpJoinedAt: Long
          _tmpJoinedAt = _stmt.getLong(_columnIndexOfJoinedAt)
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
          val _tmpPublicNickname: String
          _tmpPublicNickname = _stmt.getText(_columnIndexOfPublicNickname)
          val _tmpUsername: String
          _tmpUsername = _stmt.getText(_columnIndexOfUsername)
          val _tmpRemark: String
          _tmpRemark = _stmt.getText(_columnIndexOfRemark)
          _item = GroupMemberEntity(_tmpGroupId,_tmpUserId,_tmpNickname,_tmpAvatar,_tmpRole,_tmpMuteUntil,_tmpJoinedAt,_tmpDeleted,_tmpUserStatus,_tmpUserDeleted,_tmpPublicNickname,_tmpUsername,_tmpRemark)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits member rows of users who sent the last message of a conversation whose type is 2 and
   * whose target is that member's group. Soft-deleted member rows are not filtered out.
   */
  public override fun observeConversationSenders(): Flow<List<GroupMemberEntity>> {
    // The join is on three conditions at once: the type, target_id matching group_id, and
    // last_from_uid matching user_id. DISTINCT m.* removes duplicate member rows when more than
    // one conversation matches the same member.
    val _sql: String = """
        SELECT DISTINCT m.* FROM im_group_member_local m
        INNER JOIN im_conversation_local c
        ON c.type = 2 AND c.target_id = m.group_id AND c.last_from_uid = m.user_id
    """
    // Both joined tables are observed, so either a member update or a change to a conversation's
    // last sender makes the Flow re-query.
    return createFlow(__db, false, arrayOf("im_group_member_local", "im_conversation_local")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "group_id")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "user_id")
        val _columnIndexOfNickname: Int = getColumnIndexOrThrow(_stmt, "nickname")
        val _columnIndexOfAvatar: Int = getColumnIndexOrThrow(_stmt, "avatar")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfMuteUntil: Int = getColumnIndexOrThrow(_stmt, "mute_until")
        val _columnIndexOfJoinedAt: Int = getColumnIndexOrThrow(_stmt, "joined_at")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfUserStatus: Int = getColumnIndexOrThrow(_stmt, "user_status")
        val _columnIndexOfUserDeleted: Int = getColumnIndexOrThrow(_stmt, "user_deleted")
        val _columnIndexOfPublicNickname: Int = getColumnIndexOrThrow(_stmt, "public_nickname")
        val _columnIndexOfUsername: Int = getColumnIndexOrThrow(_stmt, "username")
        val _columnIndexOfRemark: Int = getColumnIndexOrThrow(_stmt, "remark")
        val _result: MutableList<GroupMemberEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: GroupMemberEntity
          val _tmpGroupId: Long
          _tmpGroupId = _stmt.getLong(_columnIndexOfGroupId)
          val _tmpUserId: Long
          _tmpUserId = _stmt.getLong(_columnIndexOfUserId)
          val _tmpNickname: String
          _tmpNickname = _stmt.getText(_columnIndexOfNickname)
          val _tmpAvatar: String?
          if (_stmt.isNull(_columnIndexOfAvatar)) {
            _tmpAvatar = null
          } else {
            _tmpAvatar = _stmt.getText(_columnIndexOfAvatar)
          }
          val _tmpRole: Int
          _tmpRole = _stmt.getLong(_columnIndexOfRole).toInt()
          val _tmpMuteUntil: Long?
          if (_stmt.isNull(_columnIndexOfMuteUntil)) {
            _tmpMuteUntil = null
          } else {
            _tmpMuteUntil = _stmt.getLong(_columnIndexOfMuteUntil)
          }
          val _tmpJoinedAt: Long
          _tmpJoinedAt = _stmt.getLong(_columnIndexOfJoinedAt)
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
          val _tmpPublicNickname: String
          _tmpPublicNickname = _stmt.getText(_columnIndexOfPublicNickname)
          val _tmpUsername: String
          _tmpUsername = _stmt.getText(_columnIndexOfUsername)
          val _tmpRemark: String
          _tmpRemark = _stmt.getText(_columnIndexOfRemark)
          _item = GroupMemberEntity(_tmpGroupId,_tmpUserId,_tmpNickname,_tmpAvatar,_tmpRole,_tmpMuteUntil,_tmpJoinedAt,_tmpDeleted,_tmpUserStatus,_tmpUserDeleted,_tmpPublicNickname,_tmpUsername,_tmpRemark)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one member row by group and user, whether or not it is soft-deleted. It returns null
   * when absent, so callers must check deleted themselves.
   */
  public override suspend fun findMember(groupId: Long, userId: Long): GroupMemberEntity? {
    val _sql: String = "SELECT * FROM im_group_member_local WHERE group_id = ? AND user_id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // groupId goes to the first placeholder and userId to the second, matching the order in
        // the WHERE clause. Swapping them would look up the wrong pair.
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, groupId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, userId)
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "group_id")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "user_id")
        val _columnIndexOfNickname: Int = getColumnIndexOrThrow(_stmt, "nickname")
        val _columnIndexOfAvatar: Int = getColumnIndexOrThrow(_stmt, "avatar")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfMuteUntil: Int = getColumnIndexOrThrow(_stmt, "mute_until")
        val _columnIndexOfJoinedAt: Int = getColumnIndexOrThrow(_stmt, "joined_at")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfUserStatus: Int = getColumnIndexOrThrow(_stmt, "user_status")
        val _columnIndexOfUserDeleted: Int = getColumnIndexOrThrow(_stmt, "user_deleted")
        val _columnIndexOfPublicNickname: Int = getColumnIndexOrThrow(_stmt, "public_nickname")
        val _columnIndexOfUsername: Int = getColumnIndexOrThrow(_stmt, "username")
        val _columnIndexOfRemark: Int = getColumnIndexOrThrow(_stmt, "remark")
        val _result: GroupMemberEntity?
        if (_stmt.step()) {
          val _tmpGroupId: Long
          _tmpGroupId = _stmt.getLong(_columnIndexOfGroupId)
          val _tmpUserId: Long
          _tmpUserId = _stmt.getLong(_columnIndexOfUserId)
          val _tmpNickname: String
          _tmpNickname = _stmt.getText(_columnIndexOfNickname)
          val _tmpAvatar: String?
          if (_stmt.isNull(_columnIndexOfAvatar)) {
            _tmpAvatar = null
          } else {
            _tmpAvatar = _stmt.getText(_columnIndexOfAvatar)
          }
          val _tmpRole: Int
          _tmpRole = _stmt.getLong(_columnIndexOfRole).toInt()
          val _tmpMuteUntil: Long?
          if (_stmt.isNull(_columnIndexOfMuteUntil)) {
            _tmpMuteUntil = null
          } else {
            _tmpMuteUntil = _stmt.getLong(_columnIndexOfMuteUntil)
          }
          val _tmpJoinedAt: Long
          _tmpJoinedAt = _stmt.getLong(_columnIndexOfJoinedAt)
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
          val _tmpPublicNickname: String
          _tmpPublicNickname = _stmt.getText(_columnIndexOfPublicNickname)
          val _tmpUsername: String
          _tmpUsername = _stmt.getText(_columnIndexOfUsername)
          val _tmpRemark: String
          _tmpRemark = _stmt.getText(_columnIndexOfRemark)
          _result = GroupMemberEntity(_tmpGroupId,_tmpUserId,_tmpNickname,_tmpAvatar,_tmpRole,_tmpMuteUntil,_tmpJoinedAt,_tmpDeleted,_tmpUserStatus,_tmpUserDeleted,_tmpPublicNickname,_tmpUsername,_tmpRemark)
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
   * Observes one group by id, including a soft-deleted row. It emits null while no row exists, and
   * emits again on any change to im_group_local, even changes to other groups.
   */
  public override fun observeGroup(groupId: Long): Flow<GroupEntity?> {
    val _sql: String = "SELECT * FROM im_group_local WHERE group_id = ? LIMIT 1"
    return createFlow(__db, false, arrayOf("im_group_local")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, groupId)
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "group_id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfAvatar: Int = getColumnIndexOrThrow(_stmt, "avatar")
        val _columnIndexOfOwnerId: Int = getColumnIndexOrThrow(_stmt, "owner_id")
        val _columnIndexOfNotice: Int = getColumnIndexOrThrow(_stmt, "notice")
        val _columnIndexOfMemberCount: Int = getColumnIndexOrThrow(_stmt, "member_count")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _result: GroupEntity?
        if (_stmt.step()) {
          val _tmpGroupId: Long
          _tmpGroupId = _stmt.getLong(_columnIndexOfGroupId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpAvatar: String?
          if (_stmt.isNull(_columnIndexOfAvatar)) {
            _tmpAvatar = null
          } else {
            _tmpAvatar = _stmt.getText(_columnIndexOfAvatar)
          }
          val _tmpOwnerId: Long
          _tmpOwnerId = _stmt.getLong(_columnIndexOfOwnerId)
          val _tmpNotice: String?
          if (_stmt.isNull(_columnIndexOfNotice)) {
            _tmpNotice = null
          } else {
            _tmpNotice = _stmt.getText(_columnIndexOfNotice)
          }
          val _tmpMemberCount: Int
          _tmpMemberCount = _stmt.getLong(_columnIndexOfMemberCount).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpDeleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp != 0
          _result = GroupEntity(_tmpGroupId,_tmpName,_tmpAvatar,_tmpOwnerId,_tmpNotice,_tmpMemberCount,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeleted)
        } else {
          // A missing group yields a null emission rather than no emission, so collectors are told
          // when the row disappears.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot form of observeGroup: it returns the row even when deleted is 1, and null when no row
   * has this id.
   */
  public override suspend fun findGroup(groupId: Long): GroupEntity? {
    val _sql: String = "SELECT * FROM im_group_local WHERE group_id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, groupId)
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "group_id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfAvatar: Int = getColumnIndexOrThrow(_stmt, "avatar")
        val _columnIndexOfOwnerId: Int = getColumnIndexOrThrow(_stmt, "owner_id")
        val _columnIndexOfNotice: Int = getColumnIndexOrThrow(_stmt, "notice")
        val _columnIndexOfMemberCount: Int = getColumnIndexOrThrow(_stmt, "member_count")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _result: GroupEntity?
        if (_stmt.step()) {
          val _tmpGroupId: Long
          _tmpGroupId = _stmt.getLong(_columnIndexOfGroupId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpAvatar: String?
          if (_stmt.isNull(_columnIndexOfAvatar)) {
            _tmpAvatar = null
          } else {
            _tmpAvatar = _stmt.getText(_columnIndexOfAvatar)
          }
          val _tmpOwnerId: Long
          _tmpOwnerId = _stmt.getLong(_columnIndexOfOwnerId)
          val _tmpNotice: String?
          if (_stmt.isNull(_columnIndexOfNotice)) {
            _tmpNotice = null
          } else {
            _tmpNotice = _stmt.getText(_columnIndexOfNotice)
          }
          val _tmpMemberCount: Int
          _tmpMemberCount = _stmt.getLong(_columnIndexOfMemberCount).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpDeleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp != 0
          _result = GroupEntity(_tmpGroupId,_tmpName,_tmpAvatar,_tmpOwnerId,_tmpNotice,_tmpMemberCount,_tmpCreatedAt,_tmpUpdatedAt,_tmpDeleted)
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
   * Emits a group's live members, re-queried on every change to im_group_member_local.
   */
  public override fun observeMembers(groupId: Long): Flow<List<GroupMemberEntity>> {
    // Higher role values come first, then nicknames sort without regard to case. Example: roles 2,
    // 0, 0 with nicknames "zed", "bob", "Alice" come out as zed, Alice, bob.
    val _sql: String = "SELECT * FROM im_group_member_local WHERE group_id = ? AND deleted = 0 ORDER BY role DESC, nickname COLLATE NOCASE ASC"
    return createFlow(__db, false, arrayOf("im_group_member_local")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, groupId)
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "group_id")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "user_id")
        val _columnIndexOfNickname: Int = getColumnIndexOrThrow(_stmt, "nickname")
        val _columnIndexOfAvatar: Int = getColumnIndexOrThrow(_stmt, "avatar")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfMuteUntil: Int = getColumnIndexOrThrow(_stmt, "mute_until")
        val _columnIndexOfJoinedAt: Int = getColumnIndexOrThrow(_stmt, "joined_at")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfUserStatus: Int = getColumnIndexOrThrow(_stmt, "user_status")
        val _columnIndexOfUserDeleted: Int = getColumnIndexOrThrow(_stmt, "user_deleted")
        val _columnIndexOfPublicNickname: Int = getColumnIndexOrThrow(_stmt, "public_nickname")
        val _columnIndexOfUsername: Int = getColumnIndexOrThrow(_stmt, "username")
        val _columnIndexOfRemark: Int = getColumnIndexOrThrow(_stmt, "remark")
        val _result: MutableList<GroupMemberEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: GroupMemberEntity
          val _tmpGroupId: Long
          _tmpGroupId = _stmt.getLong(_columnIndexOfGroupId)
          val _tmpUserId: Long
          _tmpUserId = _stmt.getLong(_columnIndexOfUserId)
          val _tmpNickname: String
          _tmpNickname = _stmt.getText(_columnIndexOfNickname)
          val _tmpAvatar: String?
          if (_stmt.isNull(_columnIndexOfAvatar)) {
            _tmpAvatar = null
          } else {
            _tmpAvatar = _stmt.getText(_columnIndexOfAvatar)
          }
          val _tmpRole: Int
          _tmpRole = _stmt.getLong(_columnIndexOfRole).toInt()
          val _tmpMuteUntil: Long?
          if (_stmt.isNull(_columnIndexOfMuteUntil)) {
            _tmpMuteUntil = null
          } else {
            _tmpMuteUntil = _stmt.getLong(_columnIndexOfMuteUntil)
          }
          val _tmpJoinedAt: Long
          _tmpJoinedAt = _stmt.getLong(_columnIndexOfJoinedAt)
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
          val _tmpPublicNickname: String
          _tmpPublicNickname = _stmt.getText(_columnIndexOfPublicNickname)
          val _tmpUsername: String
          _tmpUsername = _stmt.getText(_columnIndexOfUsername)
          val _tmpRemark: String
          _tmpRemark = _stmt.getText(_columnIndexOfRemark)
          _item = GroupMemberEntity(_tmpGroupId,_tmpUserId,_tmpNickname,_tmpAvatar,_tmpRole,_tmpMuteUntil,_tmpJoinedAt,_tmpDeleted,_tmpUserStatus,_tmpUserDeleted,_tmpPublicNickname,_tmpUsername,_tmpRemark)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Writes the account status and deleted flag onto every member row of this user in all groups,
   * soft-deleted rows included. It runs in a write transaction. A user with no rows changes
   * nothing and raises no error.
   */
  public override suspend fun updateAccount(
    userId: Long,
    status: Int?,
    userDeleted: Boolean,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE im_group_member_local SET user_status=?,user_deleted=? WHERE user_id=?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      // A null status clears user_status to NULL. After that, knownMemberAccount only picks the
      // row if userDeleted is true.
      if (status == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindLong(_argIndex, status.toLong())
      }
      _argIndex = 2
      val _tmp: Int = if (userDeleted) 1 else 0
      _stmt.bindLong(_argIndex, _tmp.toLong())
      _argIndex = 3
      _stmt.bindLong(_argIndex, userId)
      // A single step() runs the UPDATE. It returns no rows, so its result is not inspected.
      _stmt.step()
    }
  }

  /**
   * Soft-deletes one group by setting its flag, so the group drops out of observeGroups. Its
   * member rows are left as they are; markMembersDeleted handles those separately.
   */
  public override suspend fun markGroupDeleted(groupId: Long): Unit = performSuspending(__db, false,
      true) { _connection ->
    val _sql: String = "UPDATE im_group_local SET deleted = 1 WHERE group_id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, groupId)
      _stmt.step()
    }
  }

  /**
   * Soft-deletes every group whose id is not in activeIds. The SQL is built before the transaction
   * because the number of placeholders depends on the list size. Member rows are not touched.
   */
  public override suspend fun markMissingGroupsDeleted(activeIds: List<Long>) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("UPDATE im_group_local SET deleted = 1 WHERE group_id NOT IN (")
    val _inputSize: Int = activeIds.size
    // Appends one placeholder per id. For [5, 9] the SQL becomes "... NOT IN (?,?)", with 5 bound
    // at position 1 and 9 at position 2. Rows with ids 5 and 9 keep their flag, and every other
    // group row gets deleted = 1.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    // Runs on a writable connection inside a transaction. The bind loop below must fill exactly as
    // many positions as placeholders were appended.
    return performSuspending(__db, false, true) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        var _argIndex: Int = 1
        // The index starts at 1 and rises once per id, so each id lands on its own placeholder in
        // list order.
        for (_item: Long in activeIds) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
      }
    }
  }

  /**
   * Soft-deletes every member row of one group, so those rows drop out of listMembers and
   * observeMembers. findMember and listAllMembers still return them.
   */
  public override suspend fun markMembersDeleted(groupId: Long): Unit = performSuspending(__db,
      false, true) { _connection ->
    val _sql: String = "UPDATE im_group_member_local SET deleted = 1 WHERE group_id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, groupId)
      _stmt.step()
    }
  }

  /**
   * Removes every group row outright, in one transaction. Member rows stay until clearMembers is
   * called.
   */
  public override suspend fun clearGroups(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM im_group_local"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * Removes every member row outright, in one transaction, independently of clearGroups.
   */
  public override suspend fun clearMembers(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM im_group_member_local"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * Reports the type converters this DAO needs. The list is empty because every column maps
   * directly to a Long, Int, String or Boolean.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
