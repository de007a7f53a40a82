package com.telbenex.im.data.repository

import androidx.room.withTransaction
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.telbenex.im.core.network.ApiResult
import com.telbenex.im.core.network.longOrZero
import com.telbenex.im.core.network.stringOrNull
import com.telbenex.im.core.session.SessionManager
import com.telbenex.im.data.local.TelbenexDatabase
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import retrofit2.Response
import java.util.concurrent.atomic.AtomicLong

class GroupRepository(
    private val databaseProvider: () -> TelbenexDatabase,
    private val sessionManager: SessionManager,
    private val safetyNotices: FriendSafetyNoticeRepository,
) {
    private val groupListMutex = Mutex()
    private val groupRevision = AtomicLong()
    private val chatRefresh = SharedReadCache<Triple<Long, String, Long>, Unit>()
    private val reads = SharedReadCache<Triple<Long, String, String>, Response<ApiResult<JsonElement>>>()

    /**
     * Handles an incoming group event: bumps the revision, invalidates caches, and then updates
     * local rows or refreshes remote state. Returns true only when the group was dropped locally.
     */
    suspend fun handleGroupEvent(data: JsonObject): Boolean {
        // The revision bump and both cache invalidations run before any check, so every event,
        // even one with no valid groupId, discards cached reads.
        groupRevision.incrementAndGet()
        chatRefresh.invalidate()
        reads.invalidate()
        val event = data.stringOrNull("event").orEmpty()
        val groupId = data.longOrZero("groupId", "group_id")
        // This runs before the groupId check, so a GROUP_CREATED notice is recorded even when
        // groupId is missing or zero.
        if (event == "GROUP_CREATED") safetyNotices.groupCreated(sessionManager.uid, groupId)
        if (groupId <= 0L) return false
        val extra = data["extra"]?.takeIf { it.isJsonObject }?.asJsonObject
        val uid = sessionManager.uid
        val db = databaseProvider()
        when (event) {
            "ADD_MEMBER", "QUIT_MEMBER", "MEMBER_QUIT" -> { refreshGroupInfo(groupId); refreshMembers(groupId) }
            "REMOVE_MEMBER" -> {
                val kickedId = extra?.longOrZero("kickedId", "kicked_id") ?: 0L
                // Entries that are not numbers are dropped instead of failing the whole event.
                val removedMembers = extra?.get("removedMembers")?.takeIf { it.isJsonArray }?.asJsonArray
                    ?.mapNotNull { element -> runCatching { element.asLong }.getOrNull() }
                    ?: emptyList()
                // When the current user is kicked, only the messages are deleted and the
                // conversation row stays. Returns true, just as a disband does.
                if (kickedId == uid || uid in removedMembers) {
                    groupListMutex.withLock {
                        db.withTransaction { db.messageDao().deleteByConversation("group_$groupId") }
                    }
                    return true
                }
                refreshGroupInfo(groupId); refreshMembers(groupId)
            }
            "GROUP_DISBAND" -> {
                // A disband deletes messages and the conversation and marks the group in one
                // transaction, under the same lock the removal path uses.
                groupListMutex.withLock {
                    db.withTransaction {
                        db.messageDao().deleteByConversation("group_$groupId")
                        db.conversationDao().deleteByConversation("group_$groupId")
                        db.groupDao().markDisbanded(groupId)
                    }
                }
                return true
            }
            "NAME_UPDATE" -> {
                val name = extra?.stringOrNull("name").orEmpty()
                if (name.isNotBlank()) {
                    db.groupDao().findGroup(groupId)?.let {
                        db.groupDao().upsert(it.copy(name = name))
                    }
                    db.conversationDao().updateGroupName(groupId, name)
                }
            }
            "AVATAR_UPDATE" -> {
                val avatar = extra?.stringOrNull("avatar").orEmpty()
                if (avatar.isNotBlank()) {
                    db.groupDao().findGroup(groupId)?.let {
                        db.groupDao().upsert(it.copy(avatar = avatar))
                    }
                    db.conversationDao().updateGroupAvatar(groupId, avatar)
                }
            }
            "NOTICE_UPDATE" -> {
                // A missing notice is stored as an empty string, which clears it. Blank names and
                // avatars are ignored instead.
                val notice = extra?.stringOrNull("notice").orEmpty()
                db.groupDao().findGroup(groupId)?.let {
                    db.groupDao().upsert(it.copy(notice = notice))
                }
            }
            "SET_ADMIN", "REMOVE_ADMIN", "MUTE_MEMBER", "UNMUTE_MEMBER" -> refreshMembers(groupId)
            "SET_MUTE_ALL" -> {
                // A missing or non-boolean muteAll counts as false, and a missing muteVersion
                // counts as 0.
                val muted = extra?.get("muteAll")?.let { runCatching { it.asBoolean }.getOrNull() } ?: false
                val muteVersion = extra?.longOrZero("muteVersion") ?: 0L
                applyMuteState(groupId, muted, muteVersion)
            }
            "TRANSFER_OWNER", "GROUP_CREATED" -> refreshGroups()
        }
        // Unknown events and every non-removal path return false.
        return false
    }
}
