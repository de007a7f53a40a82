/*
 * Tests TelbenexDatabase, which opens a separate database for each account uid. The first test
 * writes conversations, messages and feature entries through the DAOs and reads them back,
 * checking ordering, upsert replacement and that another uid sees none of it. The second test
 * writes an old schema with raw SQLite into the file that uid 5 opens, marks it as version 1, and
 * checks that opening it keeps the rows and gives the added columns their values. Each test ends
 * with TelbenexDatabase.close.
 */
package com.telbenex.im.data.local

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import com.telbenex.im.data.local.entity.ChatFeatureState
import com.telbenex.im.data.local.entity.ConversationEntity
import com.telbenex.im.data.local.entity.MessageEntity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TelbenexDatabaseTest {
    /**
     * A getter, so each use reads the Application of the test that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Closes whatever TelbenexDatabase holds open, so the next test opens its files afresh.
     */
    @After
    fun close() = TelbenexDatabase.close()

    @Test
    fun eachAccountOpensItsOwnFileAndReadsBackWhatItStored() = runBlocking {
        val db = TelbenexDatabase.open(app, 7)
        db.conversationDao().upsert(ConversationEntity(convId = 100_000_009, type = 1, ownerUid = 7, targetId = 9, name = "Bob"))
        // The timestamps run from 1000 to 5000 ms, so m5 is the newest message and m1 the oldest.
        db.messageDao().upsertAll(
            (1..5).map { MessageEntity(msgId = "m$it", convId = 100_000_009, fromUid = 9, toUid = 7, msgType = "text", payload = "{}", timestamp = it * 1000L) },
        )
        // Same (type, conv, sender, msgId): the unique index replaces the row instead of adding one.
        db.messageDao().upsert(MessageEntity(msgId = "m5", convId = 100_000_009, fromUid = 9, toUid = 7, msgType = "text", payload = "{\"v\":2}", timestamp = 5000))
        // The key puts the message's type, conversation, sender and msgId after burn:; of the two
        // entries put here, observeBurnDeadlines returns only this one.
        val burn = ChatFeatureState("burn:PRIVATE:100000009:9:m1", "123")
        db.featureDao().put(burn)
        db.featureDao().put(ChatFeatureState("folders", "{}"))

        // Newest first with a limit of 3 gives m5 (5000), m4 and m3, and m5 appears only once
        // despite its two upserts.
        assertEquals(listOf("m5", "m4", "m3"), db.messageDao().listByConversationDesc(100_000_009, 3).map { it.msgId })
        assertEquals("{\"v\":2}", db.messageDao().listByConversationDesc(100_000_009, 1).single().payload)
        // The messages were built without a conversationType, yet they read back as PRIVATE.
        assertEquals("PRIVATE", db.messageDao().listAll().first().conversationType)
        assertEquals(listOf(burn), db.featureDao().observeBurnDeadlines().first())
        assertEquals("{}", db.featureDao().get("folders"))

        // Opening uid 8 while uid 7 is open yields a separate instance with its own rows.
        val other = TelbenexDatabase.open(app, 8)
        assertNotSame(db, other)
        assertNull(other.conversationDao().findById(100_000_009))
        // Reopening uid 7 after uid 8 still finds its conversation.
        assertEquals("Bob", TelbenexDatabase.open(app, 7).conversationDao().findById(100_000_009)?.name)
    }

    /**
     * The rows include one message marked deleted, plus friend and group-member rows that lack the
     * columns later versions add.
     */
    @Test
    fun versionOneFileMigratesToFiveKeepingItsRows() = runBlocking {
        // The schema before CHAT_FEATURE_MIGRATION: version 5 less the columns and tables the four
        // migrations add, with msg_id unique on its own.
        SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("im_baolitu_local_5.db").apply { parentFile?.mkdirs() }, null).use { old ->
            listOf(
                "CREATE TABLE im_conversation_local (conv_id INTEGER NOT NULL, type INTEGER NOT NULL, owner_uid INTEGER NOT NULL, target_id INTEGER NOT NULL, last_msg TEXT NOT NULL, last_msg_type TEXT NOT NULL, last_msg_status TEXT, last_from_uid INTEGER, last_msg_at INTEGER NOT NULL, updated_at INTEGER NOT NULL, unread INTEGER NOT NULL, mute INTEGER NOT NULL, pinned INTEGER NOT NULL, name TEXT NOT NULL, avatar TEXT, burn_seconds INTEGER NOT NULL, PRIMARY KEY(conv_id))",
                "CREATE TABLE im_message_local (local_seq INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, msg_id TEXT NOT NULL, conv_id INTEGER NOT NULL, from_uid INTEGER NOT NULL, to_uid INTEGER NOT NULL, msg_type TEXT NOT NULL, payload TEXT NOT NULL, timestamp INTEGER NOT NULL, status TEXT NOT NULL, deleted INTEGER NOT NULL, reply_to TEXT)",
                "CREATE UNIQUE INDEX index_im_message_local_msg_id ON im_message_local (msg_id)",
                "CREATE INDEX index_im_message_local_conv_id_timestamp ON im_message_local (conv_id, timestamp)",
                "CREATE TABLE im_friend_local (owner_id INTEGER NOT NULL, friend_id INTEGER NOT NULL, name TEXT NOT NULL, remark TEXT, avatar TEXT, status INTEGER NOT NULL, created_at INTEGER NOT NULL, deleted INTEGER NOT NULL, PRIMARY KEY(owner_id, friend_id))",
                "CREATE TABLE im_group_local (group_id INTEGER NOT NULL, name TEXT NOT NULL, avatar TEXT, owner_id INTEGER NOT NULL, notice TEXT, member_count INTEGER NOT NULL, created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL, deleted INTEGER NOT NULL, PRIMARY KEY(group_id))",
                "CREATE TABLE im_group_member_local (group_id INTEGER NOT NULL, user_id INTEGER NOT NULL, nickname TEXT NOT NULL, avatar TEXT, role INTEGER NOT NULL, mute_until INTEGER, joined_at INTEGER NOT NULL, deleted INTEGER NOT NULL, PRIMARY KEY(group_id, user_id))",
                "INSERT INTO im_conversation_local VALUES (5, 2, 5, 5, 'hi', 'text', NULL, 7, 1, 1, 0, 0, 0, '群', NULL, 0)",
                "INSERT INTO im_message_local (msg_id, conv_id, from_uid, to_uid, msg_type, payload, timestamp, status, deleted) VALUES ('abc', 5, 7, 5, 'text', '{}', 1, 'received', 1), ('def', 5, 7, 5, 'text', '{}', 2, 'received', 0)",
                "INSERT INTO im_friend_local VALUES (5, 7, 'Ann', NULL, NULL, 1, 1, 0)",
                "INSERT INTO im_group_member_local VALUES (5, 7, 'Ann', NULL, 0, NULL, 1, 0)",
            ).forEach(old::execSQL)
            // Sets the file's user_version, so open treats the file as version 1 and migrates from
            // there.
            old.version = 1
        }

        val db = TelbenexDatabase.open(app, 5)
        assertEquals("群", db.conversationDao().findById(5)?.name)
        // Only def is still listed, because abc had deleted set; its conversationType is GROUP,
        // since the conversation has type 2.
        assertEquals(listOf("def" to "GROUP"), db.messageDao().listByConversationDesc(5, 10).map { it.msgId to it.conversationType })
        // The deleted row becomes a deletion mutation under its four-part key.
        assertTrue(db.featureDao().mutation("GROUP:5:7:abc")!!.deleted)
        // The migrated friend row gets userDeleted set to false and a null userStatus.
        assertEquals(false to null, db.friendDao().listAll().single().let { it.userDeleted to it.userStatus })
        // publicNickname comes out empty; it is not copied from the member's nickname.
        assertEquals("", db.groupDao().listAllMembers().single().publicNickname)
    }
}
