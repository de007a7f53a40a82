/*
 * Logs a new user in, sends a note to the saved-messages conversation, then runs backup, clear and
 * restore through GeneralSettingsViewModel, checking the local message rows after each step. Local
 * helpers force a chat sync and wait for it, read the conversation's rows, and run a settings
 * action to completion, returning and consuming its message. The sync after clearing checks that
 * clearing also holds against the server.
 */
package com.telbenex.im.feature.profile

import com.telbenex.im.core.di.AppContainer
import com.telbenex.im.feature.ScreenJobs
import com.telbenex.im.feature.ScreenJobs.backend
import com.telbenex.im.feature.ScreenJobs.newName
import com.telbenex.im.feature.ScreenJobs.waitFor
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GeneralSettingsJobsTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startBackend() {
            // Reads backend once before any test, so whatever its first read sets up is done
            // before the first test starts.
            backend
        }
    }

    @Test
    fun backUpClearAndRestoreTheChatHistory() {
        newName().let { (name, phone) -> ScreenJobs.loggedIn(name, phone) }
        waitFor("WS_READY") { AppContainer.wsClient.connected.value }
        // Forces a sync and waits until AppContainer has no active sync job; a null job also ends
        // the wait.
        fun synced() {
            AppContainer.syncChatFeatures(force = true)
            waitFor("synced") { AppContainer.chatSyncJob?.isActive != true }
        }
        // The sync's saved-messages cursor stands before the message, as after a while online.
        synced()
        val uid = AppContainer.sessionManager.uid
        // "我的收藏": the conversation with oneself.
        val saved = 100_000_001L * uid
        runBlocking { AppContainer.chatRepository.sendText(saved, uid, "备份这条") }
        fun rows() = runBlocking { AppContainer.database().messageDao().listByConversationDesc(saved) }
        fun texts() = rows().map { it.payload }
        // Waits until the note is stored and its status has left sending.
        waitFor("sent") { rows().any { "备份这条" in it.payload && it.status != "sending" } }
        val settings = GeneralSettingsViewModel()
        // Starts the action, waits until the view model stops working, then returns its message
        // and consumes it so the next action's message is not mistaken for this one.
        fun finish(action: () -> Unit): String? {
            action()
            waitFor("done") { !settings.state.value.working }
            return settings.state.value.message.also { settings.consumeMessage() }
        }
        finish(settings::backupChatHistory)
        // The plain-text export leaves no copy behind.
        assertFalse(File(AppContainer.appContext.cacheDir, "im_backup.json").exists())
        assertEquals("聊天记录已清空", finish(settings::clearChatHistory))
        assertTrue(texts().isEmpty())
        // A later sync brings no cleared saved message back.
        synced()
        assertTrue(texts().isEmpty())
        // Restore brings the backed-up note back into the same conversation's rows.
        finish(settings::restoreChatHistory)
        assertTrue(texts().any { "备份这条" in it })
    }
}
