package com.telbenex.im.data.repository

import com.google.gson.JsonElement
import com.telbenex.im.core.network.ApiResult
import com.telbenex.im.core.network.GroupDto
import com.telbenex.im.core.network.GroupMemberDto
import com.telbenex.im.core.network.TelbenexApi
import com.telbenex.im.core.session.SessionManager
import com.telbenex.im.data.local.LocalDatabaseObserver
import com.telbenex.im.data.local.TelbenexDatabase
import com.telbenex.im.domain.model.Group
import com.telbenex.im.domain.model.GroupMember
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import retrofit2.Response

class GroupRepository(
    private val api: TelbenexApi,
    private val databaseProvider: () -> TelbenexDatabase,
    private val sessionManager: SessionManager,
    private val safetyNotices: FriendSafetyNoticeRepository
) {

    private val muteStates = MutableStateFlow<Map<Long, GroupMuteState>>(emptyMap())
    private val groupListMutex = Mutex()
    private val groupRevision = AtomicLong()
    private val listRefresh = SharedReadCache<Triple<Long, String, Long>, Boolean>(
        CoroutineScope(SupervisorJob() + Dispatchers.IO),
        0L
    )
    private val chatRefresh = SharedReadCache<Triple<Long, String, Long>, Unit>(
        CoroutineScope(SupervisorJob() + Dispatchers.IO),
        30000L
    )
    private val refreshBatches = SharedRefreshBatch<Triple<Long, String, String>>(
        CoroutineScope(SupervisorJob() + Dispatchers.IO)
    )
    private val reads = SharedReadCache<Triple<Long, String, String>, Response<ApiResult<JsonElement>>>(
        CoroutineScope(SupervisorJob() + Dispatchers.IO),
        0L
    )

    fun observeGroups(): Flow<List<Group>> = LocalDatabaseObserver.observe { databaseProvider().groupDao().observeGroups().map { rows -> rows.map { it.toDomain() } } }
    fun observeGroup(groupId: Long): Flow<Group?> = LocalDatabaseObserver.observe { databaseProvider().groupDao().observeGroup(groupId).map { it?.toDomain() } }

    fun observeMembers(groupId: Long): Flow<List<GroupMember>> = LocalDatabaseObserver.observe {
        val database = databaseProvider()
        combine(
            database.groupDao().observeMembers(groupId),
            database.friendDao().observeFriends(sessionManager.uid)
        ) { members, friends ->
            members.map { member ->
                member.toDomain(
                    friends.firstOrNull { it.friendUid == member.memberUid }?.displayName
                )
            }
        }
    }

    fun observeMuteState(groupId: Long): Flow<GroupMuteState> = muteStates
        .map { states ->
            states[groupId]?.takeIf { it.ownerId == sessionManager.uid }
                ?: GroupMuteState(sessionManager.uid, groupId, false, 0L)
        }
        .distinctUntilChanged()

    private fun applyMuteState(groupId: Long, muteAll: Boolean, muteVersion: Long) {
        // Non-positive ids are never stored.
        if (groupId <= 0L) return
        val next = GroupMuteState(
            ownerId = sessionManager.uid,
            groupId = groupId,
            muteAll = muteAll,
            muteVersion = muteVersion.coerceAtLeast(0L)
        )
        val current = muteStates.value.toMutableMap()
        val existing = current[groupId]
        // An older version for the same owner never replaces a newer one.
        if (existing == null || existing.ownerId != next.ownerId || next.muteVersion >= existing.muteVersion) {
            current[groupId] = next
        }
        muteStates.value = current
    }

    @Suppress("ResultClassAsReturn")
    suspend fun setMuteAll(groupId: Long, enabled: Boolean): Result<Unit> = runCatching {
        val response = api.setGroupMuteAll(groupId, enabled)
        val envelope = response.body()
        // A non-2xx status, a missing body or an unsuccessful envelope all fail; runCatching turns
        // the throw into a failed Result carrying the server's message or the fixed fallback.
        check(response.isSuccessful && envelope != null && envelope.isSuccess) {
            envelope?.displayMessage ?: "全员禁言设置失败"
        }
        val state = requireNotNull(envelope.data) { "全员禁言状态异常" }
        applyMuteState(groupId, state.muteAll, state.muteVersion)
    }

    suspend fun refreshChatGroup(groupId: Long) {
        val owner = sessionManager.uid
        val token = sessionManager.token
        chatRefresh.get(Triple(owner, token, groupId)) {
            // The key captured the session before any wait; if the user or token changed before
            // the load ran, nothing is fetched or written.
            if (owner != sessionManager.uid || token != sessionManager.token) return@get
            val response = api.getGroups()
            val body = response.body()
            if (!response.isSuccessful || body == null || !body.isSuccess) return@get
            val groups = body.data?.map(GroupDto::toEntity) ?: return@get
            // Groups are saved before the member call, so the list stays updated even if that call
            // fails.
            databaseProvider().withTransaction { groupDao().upsertGroups(groups) }
            val group = groups.firstOrNull { it.groupId == groupId }
            // Members are fetched only for a group present in the fresh list and not dismissed;
            // its membershipRevision is stored with the member rows.
            val version = group?.membershipRevision?.takeIf { !group.isDismissed } ?: return@get
            val membersResponse = api.getGroupMembers(groupId)
            val members = membersResponse.body()?.takeIf { membersResponse.isSuccessful && it.isSuccess }
                ?.data?.map(GroupMemberDto::toEntity)
                ?: return@get
            databaseProvider().withTransaction {
                groupDao().upsertMembers(groupId, version, members)
            }
        }
    }

    private suspend fun batch(path: String, refresh: suspend () -> Unit) {
        val owner = sessionManager.uid
        val token = sessionManager.token
        refreshBatches.run(Triple(owner, token, path)) {
            // A batch queued under an old session is dropped rather than run for the new one.
            if (owner == sessionManager.uid && token == sessionManager.token) refresh()
        }
    }

    private suspend fun read(path: String, load: suspend () -> Response<ApiResult<JsonElement>>): Response<ApiResult<JsonElement>> {
        val owner = sessionManager.uid
        val token = sessionManager.token
        val response = reads.get(Triple(owner, token, path)) {
            // Throwing here keeps a load started for one session from running under another.
            if (owner != sessionManager.uid || token != sessionManager.token) throw CancellationException("Session changed")
            load()
        }
        // A response loaded for another session must not reach the caller.
        if (owner != sessionManager.uid || token != sessionManager.token) throw CancellationException("Session changed")
        return response
    }

    // Cached group data is dropped both before and after a write, whether it succeeds or fails.
    private suspend fun <T> mutate(load: suspend () -> T): T {
        // Each write moves groupRevision by two, success or failure.
        groupRevision.incrementAndGet()
        chatRefresh.invalidate()
        reads.invalidate()
        // Catching Throwable also covers cancellation, which is rethrown after the caches are
        // cleared.
        val result = try {
            load()
        } catch (throwable: Throwable) {
            groupRevision.incrementAndGet()
            chatRefresh.invalidate()
            reads.invalidate()
            throw throwable
        }
        groupRevision.incrementAndGet()
        chatRefresh.invalidate()
        reads.invalidate()
        return result
    }
    fun observeConversationSenders(): Flow<List<GroupMember>> = LocalDatabaseObserver.observe {
        databaseProvider().groupDao().observeConversationSenders().map { rows -> rows.map { it.toDomain() } }
    }

    suspend fun refreshSenderIfMissing(groupId: Long, senderId: Long) {
        val owner = sessionManager.uid
        // Nothing is done without a logged-in user, or when the sender already has a non-blank
        // nickname.
        if (owner <= 0L || databaseProvider().groupDao().findMember(groupId, senderId)?.nickname?.isNotBlank() == true) return
        // The uid is checked again so a refresh is not started for a different account.
        if (owner == sessionManager.uid) refreshChatGroup(groupId)
    }

}
