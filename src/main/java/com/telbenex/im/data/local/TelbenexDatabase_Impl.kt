/*
 * Defines the Room database for local chat data: seven tables covering conversations, messages,
 * feature flags, message edits, friends, groups and group members, at schema version 5. When a
 * connection opens, Room calls the delegate from createOpenDelegate. The delegate creates the
 * tables on a fresh file, or checks each existing table against a fixed column and index
 * description and refuses a mismatched schema. The invalidation tracker and clearAllTables work on
 * the same seven table names, and the five DAO accessors each hand out one lazily built DAO bound
 * to this database.
 */
package com.telbenex.im.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import com.telbenex.im.data.local.dao.ChatFeatureDao
import com.telbenex.im.data.local.dao.ChatFeatureDao_Impl
import com.telbenex.im.data.local.dao.ConversationDao
import com.telbenex.im.data.local.dao.ConversationDao_Impl
import com.telbenex.im.data.local.dao.FriendDao
import com.telbenex.im.data.local.dao.FriendDao_Impl
import com.telbenex.im.data.local.dao.GroupDao
import com.telbenex.im.data.local.dao.GroupDao_Impl
import com.telbenex.im.data.local.dao.MessageDao
import com.telbenex.im.data.local.dao.MessageDao_Impl
import kotlin.reflect.KClass

/**
 * Concrete database class. Each DAO field below is a Kotlin lazy, which is synchronized by
 * default, so each DAO is built once, on first access, and shared by every later caller.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class TelbenexDatabase_Impl : TelbenexDatabase() {
  /**
   * Passing this database lets the DAO run its statements through this instance's connections and
   * invalidation tracker.
   */
  private val _conversationDao: Lazy<ConversationDao> = lazy {
    ConversationDao_Impl(this)
  }

  private val _chatFeatureDao: Lazy<ChatFeatureDao> = lazy {
    ChatFeatureDao_Impl(this)
  }

  private val _messageDao: Lazy<MessageDao> = lazy {
    MessageDao_Impl(this)
  }

  private val _friendDao: Lazy<FriendDao> = lazy {
    FriendDao_Impl(this)
  }

  private val _groupDao: Lazy<GroupDao> = lazy {
    GroupDao_Impl(this)
  }

  /**
   * The delegate carries schema version 5 and two hash strings. The first hash is the one written
   * into room_master_table when the tables are created, so a stored hash that no longer fits marks
   * the file as holding a different schema.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(5,
        "98141ae59297f891d585c17f8c842e2b", "1c03cf12ff5aec25098206d3724d4e26") {
      // Runs on a brand-new database file. Every statement uses IF NOT EXISTS, so running it over
      // tables that already exist creates nothing. Column names, types, NOT NULL flags, defaults
      // and key order here must agree exactly with the descriptions in onValidateSchema, or the
      // next open will be rejected.
      public override fun createAllTables(connection: SQLiteConnection) {
        // conv_id alone is the primary key, so there is at most one row per conversation id.
        // last_msg_status, last_from_uid and avatar are the only columns that may be NULL.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `im_conversation_local` (`conv_id` INTEGER NOT NULL, `type` INTEGER NOT NULL, `owner_uid` INTEGER NOT NULL, `target_id` INTEGER NOT NULL, `last_msg` TEXT NOT NULL, `last_msg_type` TEXT NOT NULL, `last_msg_status` TEXT, `last_from_uid` INTEGER, `last_msg_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, `unread` INTEGER NOT NULL, `mute` INTEGER NOT NULL, `pinned` INTEGER NOT NULL, `name` TEXT NOT NULL, `avatar` TEXT, `burn_seconds` INTEGER NOT NULL, PRIMARY KEY(`conv_id`))")
        // local_seq is an AUTOINCREMENT row key, separate from msg_id. conversation_type,
        // edit_revision and edited_at have defaults, so an insert that leaves them out stores
        // 'PRIVATE', 0 and 0.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `im_message_local` (`local_seq` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `msg_id` TEXT NOT NULL, `conv_id` INTEGER NOT NULL, `from_uid` INTEGER NOT NULL, `to_uid` INTEGER NOT NULL, `msg_type` TEXT NOT NULL, `payload` TEXT NOT NULL, `conversation_type` TEXT NOT NULL DEFAULT 'PRIVATE', `edit_revision` INTEGER NOT NULL DEFAULT 0, `edited_at` INTEGER NOT NULL DEFAULT 0, `timestamp` INTEGER NOT NULL, `status` TEXT NOT NULL, `deleted` INTEGER NOT NULL, `reply_to` TEXT)")
        // Uniqueness covers all four columns together. The same msg_id may appear under a
        // different conversation_type, conv_id or sender, but a second row with the same four
        // values conflicts.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_im_message_local_conversation_type_conv_id_from_uid_msg_id` ON `im_message_local` (`conversation_type`, `conv_id`, `from_uid`, `msg_id`)")
        // This index is non-unique. It covers filtering on conv_id and then ranging or ordering on
        // timestamp within that conversation.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_im_message_local_conv_id_timestamp` ON `im_message_local` (`conv_id`, `timestamp`)")
        // A plain key/value store: key is the primary key, so each key holds exactly one value.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `chat_feature_state` (`key` TEXT NOT NULL, `value` TEXT NOT NULL, PRIMARY KEY(`key`))")
        // Keyed by a single text key. The column is spelled editedAt here, unlike edited_at in
        // im_message_local, and validation matches names exactly.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `message_mutation` (`key` TEXT NOT NULL, `revision` INTEGER NOT NULL, `editedAt` INTEGER NOT NULL, `patch` TEXT NOT NULL, `deleted` INTEGER NOT NULL, PRIMARY KEY(`key`))")
        // The composite primary key (owner_id, friend_id) allows one row per owner and friend
        // pair. user_deleted defaults to 0 for inserts that omit it.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `im_friend_local` (`owner_id` INTEGER NOT NULL, `friend_id` INTEGER NOT NULL, `name` TEXT NOT NULL, `remark` TEXT, `avatar` TEXT, `status` INTEGER NOT NULL, `created_at` INTEGER NOT NULL, `deleted` INTEGER NOT NULL, `user_status` INTEGER, `user_deleted` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`owner_id`, `friend_id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `im_group_local` (`group_id` INTEGER NOT NULL, `name` TEXT NOT NULL, `avatar` TEXT, `owner_id` INTEGER NOT NULL, `notice` TEXT, `member_count` INTEGER NOT NULL, `created_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, `deleted` INTEGER NOT NULL, PRIMARY KEY(`group_id`))")
        // The composite key (group_id, user_id) allows one row per member of a group. The three
        // trailing text columns default to the empty string, so they are never NULL even when an
        // insert leaves them out.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `im_group_member_local` (`group_id` INTEGER NOT NULL, `user_id` INTEGER NOT NULL, `nickname` TEXT NOT NULL, `avatar` TEXT, `role` INTEGER NOT NULL, `mute_until` INTEGER, `joined_at` INTEGER NOT NULL, `deleted` INTEGER NOT NULL, `user_status` INTEGER, `user_deleted` INTEGER NOT NULL DEFAULT 0, `public_nickname` TEXT NOT NULL DEFAULT '', `username` TEXT NOT NULL DEFAULT '', `remark` TEXT NOT NULL DEFAULT '', PRIMARY KEY(`group_id`, `user_id`))")
        // Room's bookkeeping table, holding the identity hash that is checked on later opens.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE on the fixed id keeps a single row, so re-running creation overwrites
        // the hash and never adds a second row.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '98141ae59297f891d585c17f8c842e2b')")
      }

      // Drops only the seven entity tables. Their indexes go with them in SQLite, while
      // room_master_table is left in place. IF EXISTS keeps this from failing when a table is
      // already gone.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `im_conversation_local`")
        connection.execSQL("DROP TABLE IF EXISTS `im_message_local`")
        connection.execSQL("DROP TABLE IF EXISTS `chat_feature_state`")
        connection.execSQL("DROP TABLE IF EXISTS `message_mutation`")
        connection.execSQL("DROP TABLE IF EXISTS `im_friend_local`")
        connection.execSQL("DROP TABLE IF EXISTS `im_group_local`")
        connection.execSQL("DROP TABLE IF EXISTS `im_group_member_local`")
      }

      // Nothing is seeded after creation, so a new database starts with all seven tables empty.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Sets up invalidation tracking on each newly opened connection, so later writes to the
      // tracked tables reach observers of those tables.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Clears Room's full-text-search sync triggers before any migration runs, so migration
      // statements can alter tables without those triggers firing.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      // No work is needed after migrations; the schema check in onValidateSchema still follows.
      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Checks the seven tables in a fixed order: conversation, message, feature state, mutation,
      // friend, group, group member. For each table it builds the expected TableInfo, reads the
      // real one from the connection and compares the two. It returns on the first mismatch, so a
      // message names only one bad table even if several differ. Room then refuses to use the
      // database.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsConversationLocal: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // TableInfo.Column arguments are: name, declared type, not-null flag, 1-based primary-key
        // position (0 means the column is not in the key), default as SQL text, and origin. For
        // example, conv_id is INTEGER, NOT NULL and the first key column.
        _columnsConversationLocal.put("conv_id", TableInfo.Column("conv_id", "INTEGER", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationLocal.put("type", TableInfo.Column("type", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationLocal.put("owner_uid", TableInfo.Column("owner_uid", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationLocal.put("target_id", TableInfo.Column("target_id", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationLocal.put("last_msg", TableInfo.Column("last_msg", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationLocal.put("last_msg_type", TableInfo.Column("last_msg_type", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The false not-null flag matches the missing NOT NULL on last_msg_status in the CREATE
        // statement. Changing only one of the two makes the comparison fail.
        _columnsConversationLocal.put("last_msg_status", TableInfo.Column("last_msg_status", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationLocal.put("last_from_uid", TableInfo.Column("last_from_uid", "INTEGER",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationLocal.put("last_msg_at", TableInfo.Column("last_msg_at", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationLocal.put("updated_at", TableInfo.Column("updated_at", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationLocal.put("unread", TableInfo.Column("unread", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationLocal.put("mute", TableInfo.Column("mute", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationLocal.put("pinned", TableInfo.Column("pinned", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationLocal.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationLocal.put("avatar", TableInfo.Column("avatar", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsConversationLocal.put("burn_seconds", TableInfo.Column("burn_seconds", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // Both sets stay empty because this table declares no foreign keys or indexes. If an index
        // is added to the CREATE statement but not here, the existing table stops matching.
        val _foreignKeysConversationLocal: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesConversationLocal: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoConversationLocal: TableInfo = TableInfo("im_conversation_local",
            _columnsConversationLocal, _foreignKeysConversationLocal, _indicesConversationLocal)
        // Reads the table's actual columns, foreign keys and indexes from the open connection, for
        // comparison with the expected description.
        val _existingConversationLocal: TableInfo = read(connection, "im_conversation_local")
        if (!_infoConversationLocal.equals(_existingConversationLocal)) {
          // trimMargin strips everything up to each leading bar. The message reads as the table
          // name with its entity class, then the expected description after "Expected:" and the
          // actual one after "Found:".
          return RoomOpenDelegate.ValidationResult(false, """
              |im_conversation_local(com.telbenex.im.data.local.entity.ConversationEntity).
              | Expected:
              |""".trimMargin() + _infoConversationLocal + """
              |
              | Found:
              |""".trimMargin() + _existingConversationLocal)
        }
        val _columnsMessageLocal: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // local_seq is primary-key position 1. The not-null flag is true, matching the PRIMARY KEY
        // ... NOT NULL declaration.
        _columnsMessageLocal.put("local_seq", TableInfo.Column("local_seq", "INTEGER", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageLocal.put("msg_id", TableInfo.Column("msg_id", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageLocal.put("conv_id", TableInfo.Column("conv_id", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageLocal.put("from_uid", TableInfo.Column("from_uid", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageLocal.put("to_uid", TableInfo.Column("to_uid", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageLocal.put("msg_type", TableInfo.Column("msg_type", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageLocal.put("payload", TableInfo.Column("payload", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // Defaults are compared as SQL text, so the quotes around PRIVATE are part of the expected
        // value. Writing PRIVATE without quotes would not match the stored default.
        _columnsMessageLocal.put("conversation_type", TableInfo.Column("conversation_type", "TEXT",
            true, 0, "'PRIVATE'", TableInfo.CREATED_FROM_ENTITY))
        // Numeric defaults are written as the text "0", matching DEFAULT 0 in the CREATE
        // statement.
        _columnsMessageLocal.put("edit_revision", TableInfo.Column("edit_revision", "INTEGER", true,
            0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageLocal.put("edited_at", TableInfo.Column("edited_at", "INTEGER", true, 0, "0",
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageLocal.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageLocal.put("status", TableInfo.Column("status", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageLocal.put("deleted", TableInfo.Column("deleted", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageLocal.put("reply_to", TableInfo.Column("reply_to", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // No foreign keys, but unlike the other tables this one expects two indexes.
        val _foreignKeysMessageLocal: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMessageLocal: MutableSet<TableInfo.Index> = mutableSetOf()
        // The true flag marks the index unique. The column list must keep the CREATE statement's
        // order, and each of the four columns is ascending.
        _indicesMessageLocal.add(TableInfo.Index("index_im_message_local_conversation_type_conv_id_from_uid_msg_id",
            true, listOf("conversation_type", "conv_id", "from_uid", "msg_id"), listOf("ASC", "ASC",
            "ASC", "ASC")))
        // The false flag marks the conv_id, timestamp index as non-unique. Its name must match the
        // one created, or validation fails.
        _indicesMessageLocal.add(TableInfo.Index("index_im_message_local_conv_id_timestamp", false,
            listOf("conv_id", "timestamp"), listOf("ASC", "ASC")))
        val _infoMessageLocal: TableInfo = TableInfo("im_message_local", _columnsMessageLocal,
            _foreignKeysMessageLocal, _indicesMessageLocal)
        val _existingMessageLocal: TableInfo = read(connection, "im_message_local")
        if (!_infoMessageLocal.equals(_existingMessageLocal)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |im_message_local(com.telbenex.im.data.local.entity.MessageEntity).
              | Expected:
              |""".trimMargin() + _infoMessageLocal + """
              |
              | Found:
              |""".trimMargin() + _existingMessageLocal)
        }
        // Two text columns, both not null, with key at primary-key position 1.
        val _columnsChatFeatureState: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsChatFeatureState.put("key", TableInfo.Column("key", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsChatFeatureState.put("value", TableInfo.Column("value", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysChatFeatureState: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesChatFeatureState: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoChatFeatureState: TableInfo = TableInfo("chat_feature_state",
            _columnsChatFeatureState, _foreignKeysChatFeatureState, _indicesChatFeatureState)
        val _existingChatFeatureState: TableInfo = read(connection, "chat_feature_state")
        if (!_infoChatFeatureState.equals(_existingChatFeatureState)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |chat_feature_state(com.telbenex.im.data.local.entity.ChatFeatureState).
              | Expected:
              |""".trimMargin() + _infoChatFeatureState + """
              |
              | Found:
              |""".trimMargin() + _existingChatFeatureState)
        }
        // Here key is primary-key position 1, and the other four columns are all not null with no
        // defaults.
        val _columnsMessageMutation: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMessageMutation.put("key", TableInfo.Column("key", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageMutation.put("revision", TableInfo.Column("revision", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        // Uses the camelCase name exactly as created. A column renamed in only one place counts as
        // a different column.
        _columnsMessageMutation.put("editedAt", TableInfo.Column("editedAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageMutation.put("patch", TableInfo.Column("patch", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageMutation.put("deleted", TableInfo.Column("deleted", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMessageMutation: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMessageMutation: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoMessageMutation: TableInfo = TableInfo("message_mutation", _columnsMessageMutation,
            _foreignKeysMessageMutation, _indicesMessageMutation)
        val _existingMessageMutation: TableInfo = read(connection, "message_mutation")
        if (!_infoMessageMutation.equals(_existingMessageMutation)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |message_mutation(com.telbenex.im.data.local.entity.MessageMutationEntity).
              | Expected:
              |""".trimMargin() + _infoMessageMutation + """
              |
              | Found:
              |""".trimMargin() + _existingMessageMutation)
        }
        val _columnsFriendLocal: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // owner_id and friend_id take key positions 1 and 2, which mirrors the order in PRIMARY
        // KEY(owner_id, friend_id). Swapping them in either place breaks the match.
        _columnsFriendLocal.put("owner_id", TableInfo.Column("owner_id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFriendLocal.put("friend_id", TableInfo.Column("friend_id", "INTEGER", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFriendLocal.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFriendLocal.put("remark", TableInfo.Column("remark", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFriendLocal.put("avatar", TableInfo.Column("avatar", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFriendLocal.put("status", TableInfo.Column("status", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFriendLocal.put("created_at", TableInfo.Column("created_at", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFriendLocal.put("deleted", TableInfo.Column("deleted", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // user_status is the only nullable integer in this table, matching its declaration without
        // NOT NULL.
        _columnsFriendLocal.put("user_status", TableInfo.Column("user_status", "INTEGER", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        // The default "0" must stay in step with DEFAULT 0 on user_deleted.
        _columnsFriendLocal.put("user_deleted", TableInfo.Column("user_deleted", "INTEGER", true, 0,
            "0", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysFriendLocal: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesFriendLocal: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoFriendLocal: TableInfo = TableInfo("im_friend_local", _columnsFriendLocal,
            _foreignKeysFriendLocal, _indicesFriendLocal)
        val _existingFriendLocal: TableInfo = read(connection, "im_friend_local")
        if (!_infoFriendLocal.equals(_existingFriendLocal)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |im_friend_local(com.telbenex.im.data.local.entity.FriendEntity).
              | Expected:
              |""".trimMargin() + _infoFriendLocal + """
              |
              | Found:
              |""".trimMargin() + _existingFriendLocal)
        }
        // A single-column key on group_id. avatar and notice are the nullable columns.
        val _columnsGroupLocal: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsGroupLocal.put("group_id", TableInfo.Column("group_id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupLocal.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupLocal.put("avatar", TableInfo.Column("avatar", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupLocal.put("owner_id", TableInfo.Column("owner_id", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupLocal.put("notice", TableInfo.Column("notice", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupLocal.put("member_count", TableInfo.Column("member_count", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupLocal.put("created_at", TableInfo.Column("created_at", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupLocal.put("updated_at", TableInfo.Column("updated_at", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupLocal.put("deleted", TableInfo.Column("deleted", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysGroupLocal: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesGroupLocal: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoGroupLocal: TableInfo = TableInfo("im_group_local", _columnsGroupLocal,
            _foreignKeysGroupLocal, _indicesGroupLocal)
        val _existingGroupLocal: TableInfo = read(connection, "im_group_local")
        if (!_infoGroupLocal.equals(_existingGroupLocal)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |im_group_local(com.telbenex.im.data.local.entity.GroupEntity).
              | Expected:
              |""".trimMargin() + _infoGroupLocal + """
              |
              | Found:
              |""".trimMargin() + _existingGroupLocal)
        }
        // group_id and user_id form the composite key in positions 1 and 2, the same order as in
        // the CREATE statement.
        val _columnsGroupMemberLocal: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsGroupMemberLocal.put("group_id", TableInfo.Column("group_id", "INTEGER", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMemberLocal.put("user_id", TableInfo.Column("user_id", "INTEGER", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMemberLocal.put("nickname", TableInfo.Column("nickname", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMemberLocal.put("avatar", TableInfo.Column("avatar", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMemberLocal.put("role", TableInfo.Column("role", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // mute_until is nullable, so a member row may carry no mute time at all.
        _columnsGroupMemberLocal.put("mute_until", TableInfo.Column("mute_until", "INTEGER", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMemberLocal.put("joined_at", TableInfo.Column("joined_at", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMemberLocal.put("deleted", TableInfo.Column("deleted", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMemberLocal.put("user_status", TableInfo.Column("user_status", "INTEGER", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMemberLocal.put("user_deleted", TableInfo.Column("user_deleted", "INTEGER",
            true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        // "''" is the SQL literal for an empty string. public_nickname, username and remark all
        // expect this default.
        _columnsGroupMemberLocal.put("public_nickname", TableInfo.Column("public_nickname", "TEXT",
            true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMemberLocal.put("username", TableInfo.Column("username", "TEXT", true, 0, "''",
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMemberLocal.put("remark", TableInfo.Column("remark", "TEXT", true, 0, "''",
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysGroupMemberLocal: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesGroupMemberLocal: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoGroupMemberLocal: TableInfo = TableInfo("im_group_member_local",
            _columnsGroupMemberLocal, _foreignKeysGroupMemberLocal, _indicesGroupMemberLocal)
        val _existingGroupMemberLocal: TableInfo = read(connection, "im_group_member_local")
        if (!_infoGroupMemberLocal.equals(_existingGroupMemberLocal)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |im_group_member_local(com.telbenex.im.data.local.entity.GroupMemberEntity).
              | Expected:
              |""".trimMargin() + _infoGroupMemberLocal + """
              |
              | Found:
              |""".trimMargin() + _existingGroupMemberLocal)
        }
        // Reached only when all seven tables match, so the schema is accepted.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * The two maps are empty because no full-text shadow tables or views are declared. The tracker
   * watches exactly the seven entity tables named here, so a new table left out of this list would
   * never notify observers.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "im_conversation_local",
        "im_message_local", "chat_feature_state", "message_mutation", "im_friend_local",
        "im_group_local", "im_group_member_local")
  }

  /**
   * Deletes the rows of all seven tables but keeps the tables themselves. The false argument fits
   * the schema, since validation expects no foreign keys on any table.
   */
  public override fun clearAllTables() {
    super.performClear(false, "im_conversation_local", "im_message_local", "chat_feature_state",
        "message_mutation", "im_friend_local", "im_group_local", "im_group_member_local")
  }

  /**
   * Maps each DAO interface to the converter classes its implementation reports needing, so Room
   * can check that those converters are supplied to the database.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(ConversationDao::class, ConversationDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ChatFeatureDao::class, ChatFeatureDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(MessageDao::class, MessageDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(FriendDao::class, FriendDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(GroupDao::class, GroupDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * The set is returned empty, so no auto-migration spec classes are required.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns an empty list, so this class contributes no automatic migrations; the specs map passed
   * in is never read.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>,
      AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Each accessor returns the lazily created DAO, so repeated calls on one database return the
   * same instance.
   */
  public override fun conversationDao(): ConversationDao = _conversationDao.value

  public override fun featureDao(): ChatFeatureDao = _chatFeatureDao.value

  public override fun messageDao(): MessageDao = _messageDao.value

  public override fun friendDao(): FriendDao = _friendDao.value

  public override fun groupDao(): GroupDao = _groupDao.value
}
