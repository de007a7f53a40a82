/*
 * Keeps group data for the signed-in account in step between the server API and the local Room
 * database, and exposes it as flows. Reads go through shared loaders keyed by uid, token and a
 * path or revision, and each loaded result is checked against the current session before it is
 * written. Each membership or profile write to the server runs inside mutate, which bumps
 * groupRevision and clears caches. Refreshes capture that revision before fetching so they can
 * drop data that a newer local change has made stale. Incoming group events bump the revision in
 * the same way, then patch rows or start refreshes, while mute-all state lives only in memory.
 */
package com.telbenex.im.data.repository

import androidx.room.withTransaction
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.telbenex.im.core.conversation.ConvIdUtil
import com.telbenex.im.core.log.AppFileLogger
import com.telbenex.im.core.network.ApiResult
import com.telbenex.im.core.network.GroupCreateRequest
import com.telbenex.im.core.network.GroupUpdateRequest
import com.telbenex.im.core.network.TelbenexApi
import com.telbenex.im.core.network.intOrZero
import com.telbenex.im.core.network.longOrZero
import com.telbenex.im.core.network.stringOrNull
import com.telbenex.im.core.session.SessionManager
import com.telbenex.im.data.local.LocalDatabaseObserver
import com.telbenex.im.data.local.TelbenexDatabase
import com.telbenex.im.data.local.entity.GroupEntity
import com.telbenex.im.data.local.entity.GroupMemberEntity
import com.telbenex.im.domain.model.Group
import com.telbenex.im.domain.model.GroupMember
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import retrofit2.Response

/**
 * databaseProvider is called on each use rather than stored, so every query goes to whatever
 * database it returns at that moment; safetyNotices only receives group-created signals.
 */
class GroupRepository(
    private val api: TelbenexApi,
    private val databaseProvider: () -> TelbenexDatabase,
    internal val sessionManager: SessionManager,
    private val safetyNotices: FriendSafetyNoticeRepository
) {

    /**
     * In-memory mute-all state per group id, tagged with the owner uid so an entry stored under
     * one account is ignored for another; nothing here persists it to the database.
     */
    private val muteStates = MutableStateFlow<Map<Long, GroupMuteState>>(emptyMap())

    /**
     * Held around local writes in this file that mark groups deleted, drop group messages or
     * upsert refreshed group info, so the revision or session check and the write that follows run
     * without another such write in between.
     */
    internal val groupListMutex: Mutex = Mutex()

    /**
     * Bumped by every mutate call and every incoming event; refresh paths read it before fetching
     * and compare it afterwards, so a change in between makes them drop or refetch their result.
     */
    internal val groupRevision = AtomicLong(0L)

    /**
     * Keyed by uid, token and revision, so a bump of groupRevision produces a new key; this loader
     * is never invalidated here, and the revision in the key takes that role.
     */
    private val listRefresh = SharedReadCache<Triple<Long, String?, Long>, Boolean>(
        CoroutineScope(SupervisorJob() + Dispatchers.IO),
        0L
    )
    /**
     * Keyed by uid, token and group id; mutate and handleGroupEvent clear it together with reads.
     */
    private val chatRefresh = SharedReadCache<Triple<Long, String?, Long>, Unit>(
        CoroutineScope(SupervisorJob() + Dispatchers.IO),
        30000L
    )
    /**
     * Batches refreshGroupInfo and refreshMembers by uid, token and a path string such as info:42
     * or members:42.
     */
    private val refreshBatches = SharedRefreshBatch<Triple<Long, String?, String>>(
        CoroutineScope(SupervisorJob() + Dispatchers.IO)
    )
    /**
     * Holds raw API responses keyed by uid, token and path; read sends the list, info and members
     * fetches through it, and mutate clears it.
     */
    private val reads = SharedReadCache<Triple<Long, String?, String>, Response<ApiResult<JsonElement>>>(
        CoroutineScope(SupervisorJob() + Dispatchers.IO),
        0L
    )

    /**
     * Maps each emitted list of group rows into domain groups; the database is resolved inside the
     * observe block, not when this method is called.
     */
    fun observeGroups(): Flow<List<Group>> = LocalDatabaseObserver.observe { databaseProvider().groupDao().observeGroups().map { rows -> rows.map { it.toDomain() } } }

    fun observeGroup(groupId: Long): Flow<Group?> = LocalDatabaseObserver.observe { databaseProvider().groupDao().observeGroup(groupId).map { it?.toDomain() } }

    /**
     * Joins the group's member rows with the friends of the uid that is current when the block
     * runs, and lets combineMembers merge each pair of emissions.
     */
    fun observeMembers(groupId: Long): Flow<List<GroupMember>> = LocalDatabaseObserver.observe {
        val database = databaseProvider()
        combine(
            database.groupDao().observeMembers(groupId),
            database.friendDao().observeFriends(sessionManager.uid)
        ) { members, friends -> combineMembers(members, friends) }
    }

    /**
     * Emits an unmuted default with version 0 when nothing is stored for the group or the stored
     * entry belongs to another uid; distinctUntilChanged drops repeats caused by changes to other
     * groups.
     */
    fun observeMuteState(groupId: Long): Flow<GroupMuteState> = muteStates
        .map { states ->
            states[groupId]?.takeIf { it.ownerId == sessionManager.uid }
                ?: GroupMuteState(sessionManager.uid, groupId, false, 0L)
        }
        .distinctUntilChanged()

    /**
     * Ignores non-positive group ids and stores negative versions as 0. Example: with version 5
     * stored for the same owner, an update with version 4 is dropped, while 5 or 6 replaces it; an
     * entry stored for a different owner is always replaced.
     */
    private fun applyMuteState(groupId: Long, muteAll: Boolean, muteVersion: Long) {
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
        // Assigns a new map copy; StateFlow emits only when it differs from the previous value, so
        // a dropped stale update causes no emission.
        muteStates.value = current
    }

    @Suppress("ResultClassAsReturn")
    suspend fun setMuteAll(groupId: Long, enabled: Boolean): Result<Unit> = runCatching {
        val response = api.setGroupMuteAll(groupId, enabled)
        val envelope = response.body()
        // Fails with the server message, or the fallback text when the body is missing, unless
        // both the HTTP status and the envelope report success.
        check(response.isSuccessful && envelope != null && envelope.isSuccess) {
            envelope?.displayMessage ?: "全员禁言设置失败"
        }
        val state = requireNotNull(envelope.data) { "全员禁言状态异常" }
        // Stores the state and version returned by the server, not the requested flag, so later
        // events can be ordered against that version.
        applyMuteState(groupId, state.muteAll, state.muteVersion)
    }

    /**
     * Captures uid and token before entering the loader keyed by them and the group id, then
     * checks them again inside, so a load that starts after an account switch does nothing; a null
     * token skips the refresh.
     */
    suspend fun refreshChatGroup(groupId: Long) {
        val owner = sessionManager.uid
        val token = sessionManager.token
        chatRefresh.get(Triple(owner, token, groupId)) {
            if (owner != sessionManager.uid || token != sessionManager.token) return@get
            refreshChatGroupBlock(owner, token ?: return@get, groupId)
        }
    }

    /**
     * Runs refresh only if the session captured at call time is still current when the batch
     * executes; otherwise the batch finishes without fetching.
     */
    private suspend fun batch(path: String, refresh: suspend () -> Unit) {
        val owner = sessionManager.uid
        val token = sessionManager.token
        refreshBatches.run(Triple(owner, token, path)) {
            if (owner == sessionManager.uid && token == sessionManager.token) refresh()
        }
    }

    /**
     * The check inside the loader keeps a request from starting for a session that has already
     * ended; the check after it covers a response that was already held for the old key.
     */
    private suspend fun read(path: String, load: suspend () -> Response<ApiResult<JsonElement>>): Response<ApiResult<JsonElement>> {
        val owner = sessionManager.uid
        val token = sessionManager.token
        val response = reads.get(Triple(owner, token, path)) {
            if (owner != sessionManager.uid || token != sessionManager.token) throw CancellationException("Session changed")
            load()
        }
        // A response loaded for another session must not reach the caller.
        if (owner != sessionManager.uid || token != sessionManager.token) throw CancellationException("Session changed")
        return response
    }

    // Cached group data is dropped both before and after a write, whether it succeeds or fails.
    private suspend fun <T> mutate(load: suspend () -> T): T {
        // Bumping before the call makes any refresh that captured the old revision drop its
        // result, even one that finishes while this request is in flight.
        groupRevision.incrementAndGet()
        chatRefresh.invalidate()
        reads.invalidate()
        val result = try {
            load()
        } catch (throwable: Throwable) {
            // The failure path bumps again, so refreshes that started during the failed call also
            // see a change and drop what they fetched.
            groupRevision.incrementAndGet()
            chatRefresh.invalidate()
            reads.invalidate()
            throw throwable
        }
        // A third bump after success makes refreshes that captured the middle value, because they
        // started while the request ran, drop their results too.
        groupRevision.incrementAndGet()
        chatRefresh.invalidate()
        reads.invalidate()
        return result
    }

    /**
     * Maps sender rows from the group DAO into domain members; the DAO query decides which rows
     * are included.
     */
    fun observeConversationSenders(): Flow<List<GroupMember>> = LocalDatabaseObserver.observe {
        databaseProvider().groupDao().observeConversationSenders().map { rows -> rows.map { it.toDomain() } }
    }

    /**
     * Returns early when no account is signed in or the sender already has a non-blank local
     * nickname; otherwise it refreshes the whole chat group, since the refresh is keyed by group
     * and not by sender.
     */
    suspend fun refreshSenderIfMissing(groupId: Long, senderId: Long) {
        val owner = sessionManager.uid
        if (owner <= 0L || databaseProvider().groupDao().findMember(groupId, senderId)?.nickname?.isNotBlank() == true) return
        // Compares with the uid captured before the lookup, so a sign-out in between skips the
        // refresh.
        if (owner == sessionManager.uid) refreshChatGroup(groupId)
    }

    /**
     * Loops until a list load finishes under the same revision it started with. Example: revision
     * 7 is read and the load runs, then a mutation bumps the revision to 8; the result is dropped
     * and the loop loads again under key revision 8. A session change at any point ends the loop
     * with CancellationException.
     */
    suspend fun refreshGroups(): Boolean {
        val uid = sessionManager.getUid()
        val token = sessionManager.getToken()
        while (true) {
            if (uid != sessionManager.getUid() || token != sessionManager.getToken()) {
                throw CancellationException("Session changed")
            }
            val revision = groupRevision.get()
            try {
                val result = listRefresh.get(Triple(uid, token, revision)) {
                    if (uid != sessionManager.getUid() || token != sessionManager.getToken()) {
                        throw CancellationException("Session changed")
                    }
                    refreshGroupsCore()
                }
                if (uid != sessionManager.getUid() || token != sessionManager.getToken()) {
                    throw CancellationException("Session changed")
                }
                if (revision == groupRevision.get()) return result
                // A local membership mutation completed after this list request was
                // started. Fetch again instead of letting stale server data erase it.
            } catch (exception: CancellationException) {
                // A real cancellation of the calling coroutine is rethrown here, before the retry
                // decision below.
                currentCoroutineContext().ensureActive()
                // Other CancellationExceptions, such as a session check inside the load, are
                // swallowed and the loop retried only when the session is unchanged and the
                // revision has moved since this pass read it.
                if (
                    uid != sessionManager.getUid() ||
                    token != sessionManager.getToken() ||
                    revision == groupRevision.get()
                ) {
                    throw exception
                }
            }
        }
    }

    /**
     * Returns false on an HTTP or envelope failure, throws when the payload is not a group array
     * or any element lacks a positive group id, and otherwise writes the list in one transaction
     * and returns true. The revision, uid and token captured before the fetch are passed on to
     * refreshGroupsCoreBlock.
     */
    internal suspend fun refreshGroupsCore(): Boolean {
        val revision = groupRevision.get()
        val uid = sessionManager.getUid()
        val token = sessionManager.getToken()
        val response = read("list") { api.groups() }
        val body = response.body()
        if (!response.isSuccessful || body?.isSuccess != true) return false
        val groups = requireGroupArray(body.data, "群列表")
        // A single bad element throws before the transaction, so nothing is written rather than a
        // partial list.
        val entities = groups.map { group ->
            requireNotNull(group.toGroupEntity()) {
                "群列表数据异常，请稍后重试"
            }
        }
        // Checked after parsing and before opening the transaction, so a list fetched for a
        // previous account is not written.
        if (uid != sessionManager.getUid() || token != sessionManager.getToken()) {
            throw CancellationException("Session changed")
        }
        val database = databaseProvider()
        database.withTransaction {
            refreshGroupsCoreBlock(
                revision = revision,
                owner = uid,
                token = token,
                db = database,
                groups = entities
            )
        }
        return true
    }

    /**
     * Validates locally before any request: the name is trimmed, must be non-blank and at most 25
     * characters, and at least one member id is needed. Ids are sent comma-joined, so [3, 9]
     * becomes "3,9"; they are not deduplicated or filtered here.
     */
    suspend fun createGroup(
        name: String,
        memberIds: List<Long>,
        avatar: String = "",
        notice: String = ""
    ): Result<Group> {
        return try {
            val uid = sessionManager.getUid()
            val groupName = name.trim()
            if (groupName.isBlank()) return Result.failure(Exception("请输入群名称"))
            if (groupName.length > 25) return Result.failure(Exception("群名称最多 25 个字"))
            if (memberIds.isEmpty()) return Result.failure(Exception("请选择群成员"))
            val response = mutate {
                api.createGroup(
                    GroupCreateRequest(
                        groupName = groupName,
                        avatar = avatar,
                        notice = notice,
                        memberIds = memberIds.joinToString(",")
                    )
                )
            }
            val body = response.body()
            if (response.isSuccessful && body?.isSuccess == true) {
                val payload = body.data
                    ?.takeIf { it.isJsonObject }
                    ?.asJsonObject
                // A successful response without an object payload holding a positive group id is
                // returned as a failure, even though the server reported success.
                val entity = payload?.toGroupEntity()
                    ?: return Result.failure(Exception("创建成功但缺少群信息"))
                // The row is written directly so observers see the new group before the follow-up
                // list refresh runs.
                databaseProvider().groupDao().upsert(entity)
                // The safety notice is recorded only if the uid captured at the start is still
                // signed in.
                if (uid == sessionManager.getUid()) {
                    safetyNotices.groupCreated(uid, entity.groupId)
                }
                refreshAfterMutation { refreshGroupsAfterCreate(this) }
                return Result.success(entity.toDomain())
            }
            Result.failure(Exception(body?.displayMessage ?: "创建群聊失败"))
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            Result.failure(exception)
        }
    }

    /**
     * Null fields are passed through as null, and only the name is trimmed and length-checked. On
     * success the result holds the data string, or the server message when the data is null.
     */
    suspend fun updateGroupInfo(groupId: Long, name: String?, avatar: String?, notice: String?): Result<String?> {
        return try {
            if (groupId <= 0L) return Result.failure(Exception("群聊不存在"))
            val trimmedName = name?.trim()
            if (trimmedName != null && trimmedName.length > 25) {
                return Result.failure(Exception("群名称最多 25 个字"))
            }
            val response = mutate { api.updateGroup(GroupUpdateRequest(groupId, trimmedName, avatar, notice)) }
            val body = response.body()
            if (response.isSuccessful && body?.isSuccess == true) {
                refreshAfterMutation { updateGroupInfoRefresh(groupId) }
                Result.success(body.data ?: body.displayMessage)
            } else {
                Result.failure(Exception(body?.displayMessage ?: "更新群资料失败"))
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Result.failure(error)
        }
    }

    /**
     * A non-positive id or any unsuccessful response yields success with null rather than a
     * failure; only thrown exceptions become failures. This call does not go through mutate.
     */
    suspend fun fetchGroupQrToken(groupId: Long): Result<String?> {
        return try {
            if (groupId <= 0L) return Result.success(null)
            val response = api.groupQrCodeToken(groupId)
            val body = response.body()
            if (!response.isSuccessful || body == null || !body.isSuccess) {
                return Result.success(null)
            }
            val payload = body.data as JsonElement?
            // Only a JSON object payload carries the token.
            val token = when {
                payload == null -> null
                payload.isJsonObject -> payload.asJsonObject?.stringOrNull("token")
                else -> null
            }
            Result.success(token)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Result.failure(error)
        }
    }

    /**
     * Ids are deduplicated and non-positive ones dropped before the empty check; for example [5,
     * 5, 0, 8] is sent as "5,8".
     */
    suspend fun inviteMembers(groupId: Long, memberIds: List<Long>): Result<String?> {
        return try {
            val ids = memberIds.distinct().filter { it > 0L }
            if (groupId <= 0L) return Result.failure(Exception("群聊不存在"))
            if (ids.isEmpty()) return Result.failure(Exception("请选择要邀请的成员"))

            val response = mutate { api.inviteToGroup(groupId, ids.joinToString(",")) }
            val body = response.body()
            if (response.isSuccessful && body?.isSuccess == true) {
                // Info and members are refreshed in separate guarded calls, so a failure in the
                // first is logged and the second still runs.
                refreshAfterMutation { refreshGroupInfoAfterInvite(this, groupId) }
                refreshAfterMutation { refreshMembersAfterInvite(this, groupId) }
                Result.success(body.data ?: body.displayMessage)
            } else {
                Result.failure(Exception(body?.displayMessage ?: "邀请失败"))
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Result.failure(error)
        }
    }

    /**
     * Captures uid and token before the request and, on success, marks the group deleted under
     * groupListMutex; the result is the data string or the server message.
     */
    suspend fun quitGroup(groupId: Long): Result<String> = try {
        if (groupId <= 0) {
            Result.failure(Exception("群聊不存在"))
        } else {
            val uid = sessionManager.uid
            val token = sessionManager.token
            val db = databaseProvider()
            val safeGroupId = groupId

            val response = mutate { api.quitGroup(safeGroupId) }
            val body = response.body()
            if (!response.isSuccessful || body == null || !body.isSuccess) {
                Result.failure(Exception(body?.displayMessage ?: "退出群聊失败"))
            } else {
                groupListMutex.withLock {
                    // Skip the local write if the session changed while the request ran
                    if (uid != sessionManager.uid || token != sessionManager.token) {
                        throw CancellationException("Session changed")
                    }
                    db.groupDao().markGroupDeleted(safeGroupId)
                }
                Result.success(body.data ?: body.displayMessage)
            }
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }

    /**
     * Follows the same steps as quitGroup with the dissolve endpoint; only the group row is marked
     * deleted here, while the GROUP_DISBAND event path also removes messages and the conversation.
     */
    suspend fun dissolveGroup(groupId: Long): Result<String> = try {
        if (groupId <= 0) {
            Result.failure(Exception("群聊不存在"))
        } else {
            val uid = sessionManager.uid
            val token = sessionManager.token
            val db = databaseProvider()
            val safeGroupId = groupId

            val response = mutate { api.dissolveGroup(safeGroupId) }
            val body = response.body()
            if (!response.isSuccessful || body == null || !body.isSuccess) {
                Result.failure(Exception(body?.displayMessage ?: "解散群聊失败"))
            } else {
                groupListMutex.withLock {
                    // Skip the local write if the session changed while the request ran
                    if (uid != sessionManager.uid || token != sessionManager.token) {
                        throw CancellationException("Session changed")
                    }
                    db.groupDao().markGroupDeleted(safeGroupId)
                }
                Result.success(body.data ?: body.displayMessage)
            }
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }

    /**
     * Sends the single member id in string form, the same field that kickMembers fills with a
     * comma-joined list; only members are refreshed afterwards.
     */
    suspend fun addAdmin(groupId: Long, memberId: Long): Result<String> {
        return try {
            val response = mutate { api.addGroupAdmin(groupId = groupId, memberIds = memberId.toString()) }
            val body = response.body()
            return if (response.isSuccessful && body?.isSuccess == true) {
                refreshAfterMutation { refreshMembersAfterAddAdmin(this, groupId) }
                Result.success(body.data ?: body.displayMessage)
            } else {
                Result.failure(Exception(body?.displayMessage ?: "设置管理员失败"))
            }
        } catch (e: CancellationException) { throw e } catch (e: Exception) { Result.failure(e) }
    }

    /**
     * Refreshes only the member list after success; a failure of that refresh is logged and the
     * call still succeeds.
     */
    suspend fun removeAdmin(groupId: Long, memberId: Long): Result<String> {
        return try {
            val response = mutate { api.removeGroupAdmin(groupId = groupId, memberId = memberId) }
            val body = response.body()
            return if (response.isSuccessful && body?.isSuccess == true) {
                refreshAfterMutation { refreshMembersAfterRemoveAdmin(groupId) }
                Result.success(body.data ?: body.displayMessage)
            } else {
                Result.failure(Exception(body?.displayMessage ?: "取消管理员失败"))
            }
        } catch (e: CancellationException) { throw e } catch (e: Exception) { Result.failure(e) }
    }

    /**
     * Ids are deduplicated and limited to positive values; members are refreshed before group
     * info, each in its own guarded refresh.
     */
    suspend fun kickMembers(groupId: Long, memberIds: List<Long>): Result<String> {
        return try {
            val ids = memberIds.distinct().filter { it > 0 }
            if (ids.isEmpty()) return Result.failure(Exception("请选择成员"))
            val response = mutate { api.kickGroupMembers(groupId = groupId, memberIds = ids.joinToString(",")) }
            val body = response.body()
            return if (response.isSuccessful && body?.isSuccess == true) {
                refreshAfterMutation { refreshMembersAfterKick(this, groupId) }
                refreshAfterMutation { refreshGroupInfoAfterKick(this, groupId) }
                Result.success(body.data ?: body.displayMessage)
            } else {
                Result.failure(Exception(body?.displayMessage ?: "移除成员失败"))
            }
        } catch (e: CancellationException) { throw e } catch (e: Exception) { Result.failure(e) }
    }

    /**
     * Durations below one are raised to 1 before sending, so 0 or -5 are both sent as 1.
     */
    suspend fun muteMember(groupId: Long, memberId: Long, minutes: Int): Result<String> {
        return try {
            val response = mutate { api.muteGroupMember(groupId, memberId, minutes.coerceAtLeast(1)) }
            val result = response.body()
            if (response.isSuccessful && result?.isSuccess == true) {
                refreshAfterMutation { refreshMembersAfterMute(this, groupId) }
                Result.success(result.data ?: result.displayMessage)
            } else {
                Result.failure(Exception(result?.displayMessage ?: "禁言失败"))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Same envelope handling as muteMember, with no duration; the follow-up refresh runs through
     * unmuteMemberRefresh.
     */
    suspend fun unmuteMember(groupId: Long, memberId: Long): Result<String> {
        return try {
            val response = mutate { api.unmuteGroupMember(groupId, memberId) }
            val result = response.body()
            if (response.isSuccessful && result?.isSuccess == true) {
                refreshAfterMutation { unmuteMemberRefresh(groupId) }
                Result.success(result.data ?: result.displayMessage)
            } else {
                Result.failure(Exception(result?.displayMessage ?: "解除禁言失败"))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** Rejects non-positive ids before calling the server; after success runs three refreshes in turn. */
    suspend fun transferOwnership(groupId: Long, newOwnerId: Long): Result<String> {
        return try {
            if (groupId <= 0L || newOwnerId <= 0L) {
                return Result.failure(Exception("参数无效"))
            }
            val response = mutate { api.transferGroupOwner(groupId, newOwnerId) }
            val result = response.body()
            if (response.isSuccessful && result?.isSuccess == true) {
                // Each refresh is wrapped separately, so the member and list refreshes still run
                // if the info refresh throws.
                refreshAfterMutation { refreshGroupInfoAfterTransfer(groupId) }
                refreshAfterMutation { refreshMembersAfterTransfer(groupId) }
                refreshAfterMutation { refreshGroupsAfterTransfer() }
                Result.success(result.data ?: result.displayMessage)
            } else {
                Result.failure(Exception(result?.displayMessage ?: "转让群主失败"))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // A failed follow-up refresh must not fail the mutation that already succeeded.
    private suspend fun refreshAfterMutation(refresh: suspend () -> Unit) {
        try { refresh() } catch (e: CancellationException) { throw e } catch (e: Exception) { AppFileLogger.w("GroupRequest", "Group operation succeeded; follow-up refresh failed", e) }
    }

    /**
     * Batched under info:<groupId>, a key distinct from members:<groupId>, so info and member
     * refreshes of one group batch independently.
     */
    suspend fun refreshGroupInfo(groupId: Long) = batch("info:$groupId") { refreshGroupInfoCore(groupId) }

    /**
     * Captures revision, uid and token before fetching and skips when signed out. Throws on a
     * failed response or a payload without a valid group object, and applies the muteAll flag and
     * version before the session check, with a non-boolean muteAll read as false. The upsert runs
     * under groupListMutex only if neither revision nor session changed: a mutate between fetch
     * and write bumps the revision, and the row is dropped with CancellationException.
     */
    private suspend fun refreshGroupInfoCore(groupId: Long) { val revision = groupRevision.get(); val generation = sessionManager.getUid(); val token = sessionManager.getToken(); if (generation <= 0L) return; val response = read("info:$groupId") { api.groupInfo(groupId) }; val result = response.body(); if (!response.isSuccessful || result == null || !result.isSuccess) error(result?.displayMessage ?: "群资料刷新失败，请稍后重试"); val data = result.data?.takeIf { it.isJsonObject }?.asJsonObject; val group = data?.toGroupEntity(); require(group != null && data != null) { "群资料数据异常，请稍后重试" }; applyMuteState(groupId, data.get("muteAll")?.let { runCatching { it.asBoolean }.getOrNull() } ?: false, data.longOrZero("muteVersion")); if (generation != sessionManager.getUid() || token != sessionManager.getToken()) throw CancellationException("Session changed"); groupListMutex.withLock { if (revision != groupRevision.get()) throw CancellationException("Group state changed"); if (generation != sessionManager.getUid() || token != sessionManager.getToken()) throw CancellationException("Session changed"); databaseProvider().groupDao().upsert(group) } }

    /**
     * Batched under members:<groupId>, so repeated member refreshes for one group share a batch
     * key.
     */
    suspend fun refreshMembers(groupId: Long) = batch("members:$groupId") { refreshMembersCore(groupId) }

    private suspend fun refreshMembersCore(groupId: Long) {
        // Revision, uid and token are read before the request so the check after the fetch and
        // refreshMembersCoreBlock can tell whether anything changed while it ran.
        val observedRevision = groupRevision.get(); val accountUid=sessionManager.getUid(); val accountToken=sessionManager.getToken()
        if (accountUid <= 0L) return
        val response = read("members:$groupId") { api.groupMembers(groupId) }
        val body = response.body()
        // A failed response throws with the server message or the fallback text instead of
        // returning quietly.
        if (!response.isSuccessful || body == null || !body.isSuccess) throw IllegalStateException(body?.displayMessage ?: "群成员刷新失败，请稍后重试")
        // Any element without a positive id under one of the four key spellings fails the whole
        // refresh before anything is read from or written to the database.
        val data = requireGroupArray(body.data, "群成员"); if (data.any { it.longOrZero("userId","user_id","memberId","member_id") <= 0L }) throw IllegalStateException("群成员数据异常，请稍后重试")
        // Existing member rows, and the friends of this uid that are not deleted, supply fallback
        // account status and deleted flags for users whose JSON lacks them.
        val database = databaseProvider(); val groupDao = database.groupDao(); val protectedMembers = groupDao.listMembers(groupId).associateBy { it.userId }; val friendsByUser = database.friendDao().listAll().filter { it.ownerId == accountUid && !it.deleted }.associateBy { it.friendId }; val protectedAccounts = LinkedHashMap<Long, MemberAccountState>(); val members = mutableListOf<GroupMemberEntity>()
        // For each member the account state is built from the JSON together with the local row and
        // friend entry; only members whose JSON states it explicitly are recorded in
        // protectedAccounts. The mute time comes from muteUntil or mute_until through
        // groupMuteUntil.
        for (json in data) { val userId = json.longOrZero("userId","user_id","memberId","member_id"); if (userId <= 0L) continue; val localAccount=protectedMembers[userId]?.let { MemberAccountState(it.userStatus,it.userDeleted) }; val friendAccount=friendsByUser[userId]?.let { MemberAccountState(it.userStatus,it.userDeleted) }; val account=json.memberAccountState(localAccount,friendAccount); if (json.hasExplicitMemberAccountState()) protectedAccounts[userId]=account; members += GroupMemberEntity(groupId,userId,json.stringOrNull("nickname","name","displayName","display_name").orEmpty(),json.stringOrNull("avatar"),json.intOrZero("role"),groupMuteUntil(json.get("muteUntil") ?: json.get("mute_until")),json.longOrZero("joinedAt","joined_at","createTime","createdAt"),false,account.status,account.deleted,json.stringOrNull("publicNickname","public_nickname").orEmpty(),json.stringOrNull("username","account").orEmpty(),json.stringOrNull("remark").orEmpty()) }
        // Discard the loaded members if the signed-in account changed meanwhile.
        if (accountUid != sessionManager.getUid() || accountToken != sessionManager.getToken()) throw CancellationException("Session changed")
        database.withTransaction { refreshMembersCoreBlock(observedRevision,accountUid,accountToken,database,groupId,members,protectedAccounts) }
    }

    /**
     * Handles an incoming group event: bumps the revision, invalidates caches, and then updates
     * local rows or refreshes remote state. Returns true only when the group was dropped locally.
     */
    suspend fun handleGroupEvent(data: JsonObject): Boolean {
        // Bumped before anything can suspend, so in-flight refreshes that read the older revision
        // drop their results.
        groupRevision.incrementAndGet()
        chatRefresh.invalidate()
        reads.invalidate()
        val event = data.stringOrNull("event").orEmpty()
        val groupId = data.longOrZero("groupId", "group_id")
        // GROUP_CREATED records a safety notice before the id check, so this also happens when the
        // group id is missing or non-positive.
        if (event == "GROUP_CREATED") safetyNotices.groupCreated(sessionManager.uid, groupId)
        if (groupId <= 0L) return false
        val extra = data["extra"]?.takeIf { it.isJsonObject }?.asJsonObject
        val uid = sessionManager.uid
        val db = databaseProvider()
        when (event) {
            "ADD_MEMBER", "QUIT_MEMBER", "MEMBER_QUIT" -> { refreshGroupInfo(groupId); refreshMembers(groupId) }
            "REMOVE_MEMBER" -> {
                // The current user counts as removed when named as kickedId or listed in
                // removedMembers; array entries that are not numbers are skipped.
                val kickedId = extra?.longOrZero("kickedId", "kicked_id") ?: 0L
                val removedMembers = extra?.get("removedMembers")?.takeIf { it.isJsonArray }?.asJsonArray
                    ?.mapNotNull { element -> runCatching { element.asLong }.getOrNull() }
                    ?: emptyList()
                // Only this group's messages are deleted here; the group row is left untouched and
                // the call returns true.
                if (kickedId == uid || uid in removedMembers) {
                    groupListMutex.withLock {
                        db.withTransaction { db.messageDao().deleteByConversation(ConvIdUtil.groupConvId(groupId)) }
                    }
                    return true
                }
                refreshGroupInfo(groupId); refreshMembers(groupId)
            }
            "GROUP_DISBAND" -> {
                // Messages, the conversation and the group row are removed in one transaction
                // under groupListMutex, so the three deletes commit together.
                groupListMutex.withLock {
                    db.withTransaction {
                        db.messageDao().deleteByConversation(ConvIdUtil.groupConvId(groupId))
                        db.conversationDao().deleteById(ConvIdUtil.groupConvId(groupId))
                        db.groupDao().markGroupDeleted(groupId)
                    }
                }
                return true
            }
            "NAME_UPDATE" -> {
                // Blank names and avatars are ignored, while a notice is written even when blank
                // or missing, which clears it.
                val name = extra?.stringOrNull("name").orEmpty()
                if (name.isNotBlank()) {
                    // The group row is updated only if it exists locally, but the conversation
                    // name is updated either way.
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
                val notice = extra?.stringOrNull("notice").orEmpty()
                db.groupDao().findGroup(groupId)?.let {
                    db.groupDao().upsert(it.copy(notice = notice))
                }
            }
            "SET_ADMIN", "REMOVE_ADMIN", "MUTE_MEMBER", "UNMUTE_MEMBER" -> refreshMembers(groupId)
            "SET_MUTE_ALL" -> {
                // A missing or non-boolean muteAll counts as false and a missing version as 0; if
                // this owner already has a higher version stored, applyMuteState drops the update.
                val muted = extra?.get("muteAll")?.let { runCatching { it.asBoolean }.getOrNull() } ?: false
                val muteVersion = extra?.longOrZero("muteVersion") ?: 0L
                applyMuteState(groupId, muted, muteVersion)
            }
            "TRANSFER_OWNER", "GROUP_CREATED" -> refreshGroups()
        }
        return false
    }

    // Returns null when the object carries no positive group id; a missing member count falls back to 1.
    private fun JsonObject.toGroupEntity(): GroupEntity? {
        // Accepts three spellings of the id key; a missing or non-positive id makes the caller
        // treat the object as invalid.
        val gid = longOrZero("groupId", "group_id", "id")
        if (gid <= 0L) return null
        // A zero or negative member count becomes 1, so memberCount 0 gives 1; the last argument
        // is false for every row built here.
        return GroupEntity(
            gid,
            stringOrNull("name", "groupName", "group_name").orEmpty(),
            stringOrNull("avatar"),
            longOrZero("ownerId", "owner_id"),
            stringOrNull("notice", "announcement"),
            intOrZero("memberCount", "member_count", "memberNum").takeIf { it > 0 } ?: 1,
            longOrZero("createdAt", "created_at", "createTime"),
            longOrZero("updatedAt", "updated_at", "updateTime"),
            false
        )
    }

    /**
     * Mute-all snapshot tagged with the uid it was stored for; applyMuteState uses muteVersion to
     * keep older updates from replacing newer ones.
     */
    data class GroupMuteState(
        val ownerId: Long,
        val groupId: Long,
        val muteAll: Boolean,
        val muteVersion: Long
    )
}
