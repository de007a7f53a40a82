/*
 * Settings actions run on the IO dispatcher and hand back Result values, each success carrying a
 * Chinese status text or a measured value. The cloud backup is built on exportBackupJson and
 * restoreBackupJson, which turn the whole local history into one BackupPayload and back;
 * uploadChatHistoryBackup and restoreChatHistoryBlock are extension functions that use the
 * internal appContext, api and gson. The database is obtained by calling the database function at
 * each use rather than holding an instance.
 */
package com.telbenex.im.data.repository

import android.app.UiModeManager
import android.content.Context
import android.os.Build
import androidx.room.withTransaction
import com.google.gson.Gson
import com.telbenex.im.core.network.TelbenexApi
import com.telbenex.im.data.local.LocalDatabaseObserver
import com.telbenex.im.data.local.TelbenexDatabase
import com.telbenex.im.data.local.entity.ConversationEntity
import com.telbenex.im.data.local.entity.FriendEntity
import com.telbenex.im.data.local.entity.GroupEntity
import com.telbenex.im.data.local.entity.GroupMemberEntity
import com.telbenex.im.data.local.entity.MessageEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * General settings: clearing chat history, the local cache, the theme mode, and the cloud backup
 * of the chat history (plain JSON, see uploadChatHistoryBackup and restoreChatHistoryBlock).
 */
class GeneralSettingsRepository(
    internal val appContext: Context,
    internal val api: TelbenexApi,
    private val database: () -> TelbenexDatabase,
    private val chatRepository: ChatRepository,
) {
    /**
     * One Gson instance, shared by the backup extensions to write and read BackupPayload.
     */
    internal val gson = Gson()

    /** The whole local chat history as written to im_backup.json. */
    internal class BackupPayload(
        val messages: List<MessageEntity> = emptyList(),
        val conversations: List<ConversationEntity> = emptyList(),
        val friends: List<FriendEntity> = emptyList(),
        val groups: List<GroupEntity> = emptyList(),
        val members: List<GroupMemberEntity> = emptyList(),
    )

    /**
     * Any exception from clearing comes back as a failed Result; the reload signal is sent only
     * after the clear succeeded.
     */
    suspend fun clearChatHistory(): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            chatRepository.clearLocalChatData()
            LocalDatabaseObserver.notifyReloaded()
            "聊天记录已清空"
        }
    }

    suspend fun cacheUsage(): Result<LocalCacheUsage> = withContext(Dispatchers.IO) {
        runCatching { LocalCacheStorage.usage(appContext) }
    }

    /**
     * Only the chosen categories are cleared; the Long is the value LocalCacheStorage.clear
     * returns.
     */
    suspend fun clearCache(categories: Set<LocalCacheCategory>): Result<Long> = withContext(Dispatchers.IO) {
        runCatching { LocalCacheStorage.clear(appContext, categories) }
    }

    suspend fun setAttachmentCacheLimit(limitMiB: Int): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            // The limit is saved even when trimming down to it fails; that case is reported.
            if (LocalCacheStorage.saveAttachmentLimit(appContext, limitMiB)) "缓存容量目标已更新"
            else "缓存容量目标已更新，旧附件清理失败"
        }
    }

    /**
     * Both calls run the whole backup or restore in the IO context, so onProgress is also invoked
     * from there and a caller that updates UI state must allow for that.
     */
    suspend fun backupChatHistory(uid: Long, onProgress: (Float, String) -> Unit): Result<String> =
        withContext(Dispatchers.IO) { uploadChatHistoryBackup(uid, onProgress) }

    suspend fun restoreChatHistory(uid: Long, onProgress: (Float, String) -> Unit): Result<String> =
        withContext(Dispatchers.IO) { restoreChatHistoryBlock(uid, onProgress) }

    /**
     * Each table is read in full, with no transaction around the five reads, so the payload grows
     * with the whole local history.
     */
    internal suspend fun exportBackupJson(): BackupPayload {
        val db = database()
        return BackupPayload(
            messages = db.messageDao().listAll(),
            conversations = db.conversationDao().listAll(),
            friends = db.friendDao().listAll(),
            groups = db.groupDao().listAllGroups(),
            members = db.groupDao().listAllMembers(),
        )
    }

    /**
     * Gson returns null for an empty body, which is reported as a format error. A list written as
     * null in the JSON is read as empty through orEmpty below.
     */
    internal suspend fun restoreBackupJson(body: String) {
        val payload = gson.fromJson(body, BackupPayload::class.java)
            ?: throw IllegalArgumentException("备份文件格式错误")
        val db = database()
        // The clear and the rewrite share one transaction, so a failure part way leaves the old
        // tables as they were.
        db.withTransaction {
            replaceBackupTables(
                payload.messages.orEmpty(),
                db,
                payload.conversations.orEmpty(),
                payload.friends.orEmpty(),
                payload.groups.orEmpty(),
                payload.members.orEmpty(),
            )
        }
    }

    /** Applies the stored light / dark / system choice (prefs chat_appearance) to the app. */
    fun applyThemeModeFromLocal() {
        // setApplicationNightMode exists only from API 31; on earlier devices this method applies
        // nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        val mode = appContext.getSharedPreferences("chat_appearance", Context.MODE_PRIVATE)
            .getString("theme_mode", "system")
        // Any stored value other than dark or light, the default system included, maps to
        // automatic night mode.
        appContext.getSystemService(UiModeManager::class.java)?.setApplicationNightMode(
            when (mode) {
                "dark" -> UiModeManager.MODE_NIGHT_YES
                "light" -> UiModeManager.MODE_NIGHT_NO
                else -> UiModeManager.MODE_NIGHT_AUTO
            },
        )
    }
}
