/*
 * Keeps the signed-in account's friend list, friend requests, block list and friend profiles in
 * step between the backend API and the local Room database. Friend mutations run through
 * mutateFriends, which bumps the shared friendRevision counter, and most of them then call
 * refreshFriends. refreshFriends asks a read cache keyed by owner, token and revision for a list
 * reload, and refreshFriendsLocked writes the server list locally only if neither the session nor
 * the revision moved while it worked. Many steps compare the uid and token captured at the start
 * with the current session and end with CancellationException when they differ. Methods returning
 * Result rethrow cancellation and wrap other exceptions as failures.
 */
package com.telbenex.im.data.repository

import androidx.room.withTransaction
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.telbenex.im.core.network.ApiResult
import com.telbenex.im.core.network.asObjectList
import com.telbenex.im.core.network.backendFailureMessage
import com.telbenex.im.core.network.friendRequestResult
import com.telbenex.im.core.network.intOrZero
import com.telbenex.im.core.network.longOrZero
import com.telbenex.im.core.network.stringOrNull
import com.telbenex.im.core.network.TelbenexApi
import com.telbenex.im.core.session.SessionManager
import com.telbenex.im.data.local.LocalDatabaseObserver
import com.telbenex.im.data.local.TelbenexDatabase
import com.telbenex.im.data.local.entity.FriendEntity
import com.telbenex.im.domain.model.FriendDetail
import com.telbenex.im.domain.model.FriendRequest
import com.telbenex.im.domain.model.User
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import retrofit2.Response

/**
 * databaseProvider is invoked inside each operation rather than once here, so every call works on
 * whatever database the provider returns at that moment.
 */
class ContactRepository(
    internal val api: TelbenexApi,
    private val databaseProvider: () -> TelbenexDatabase,
    internal val sessionManager: SessionManager,
    private val safetyNotices: FriendSafetyNoticeRepository
) {
    /**
     * Held by deleteFriend across the server call and the local write.
     */
    internal val friendSyncMutex = Mutex()
    /**
     * Every friend mutation or push event increments this; refreshes capture it first and give up
     * or repeat when it has moved. Example: a refresh captures 4, then an accept bumps it to 5 and
     * again to 6, so that refresh's later revision checks fail.
     */
    internal val friendRevision = AtomicLong()
    /**
     * Because the revision is part of the key, a reload started for one revision is never handed
     * to a caller waiting on another.
     */
    private val listRefresh = SharedReadCache<Triple<Long, String?, Long>, Boolean>(
        scope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
        ttl = 0L
    )
    /**
     * Only HTTP-successful responses whose body reports success and carries a JSON object are
     * kept, so failures and empty profiles are fetched again on the next call.
     */
    private val detailCache = SharedReadCache<Triple<Long, String?, Long>, Response<ApiResult<JsonElement>>>(
        scope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
        cacheable = { response ->
            response.isSuccessful &&
                response.body()?.isSuccess == true &&
                response.body()?.data?.isJsonObject == true
        }
    )

    // Bumps the revision before and after the mutation so in-flight list refreshes are discarded.
    private suspend fun <T> mutateFriends(action: suspend () -> T): T {
        // Captured before the call so a login switch during the request can be detected
        // afterwards.
        val owner = sessionManager.uid
        val token = sessionManager.token
        // The first bump makes any refresh already running see a stale revision.
        friendRevision.incrementAndGet()
        return try {
            action().also {
                // The server call has already completed here; only its result is dropped when the
                // uid or token changed meanwhile.
                if (owner != sessionManager.uid || token != sessionManager.token) {
                    throw CancellationException("Session changed")
                }
            }
        } finally {
            // In finally so the second bump happens even when the action throws, covering a
            // refresh that began between the first bump and the server change.
            friendRevision.incrementAndGet()
        }
    }

    fun observeFriends(): Flow<List<User>> {
        // The uid is read inside the lambda handed to LocalDatabaseObserver.observe rather than
        // captured outside it, and each stored row is mapped to a domain User.
        return LocalDatabaseObserver.observe {
            databaseProvider().friendDao().observeFriends(sessionManager.uid).map { friends ->
                friends.map { it.toDomain() }
            }
        }
    }

    suspend fun detail(
        friendId: Long,
        forceRefresh: Boolean = false
    ): Result<FriendDetail> {
        return try {
            val owner = sessionManager.uid
            val token = sessionManager.token
            val database = databaseProvider()
            // The local friend row and known group member are read before the network call; they
            // feed both the state merge on success and the deleted-profile fallback on failure.
            val cachedFriend = database.friendDao().findById(owner, friendId)
            val cachedMember = database.groupDao().knownMemberAccount(friendId)
            val response = try {
                // The key includes owner and token, so a cached profile from another session is
                // never returned; forceRefresh is passed on to the cache.
                detailCache.get(Triple(owner, token, friendId), forceRefresh) {
                    friendDetailResponse(owner, token, friendId)
                }
            } catch (error: CancellationException) {
                // A friend-list refresh clears the cache while this read is in flight ("Read
                // invalidated"). Unless the caller itself was cancelled or the session changed,
                // the caller still wants the profile, so it is read again.
                currentCoroutineContext().ensureActive()
                if (owner != sessionManager.uid || token != sessionManager.token) throw error
                return detail(friendId, forceRefresh)
            }
            // Results arriving after a login switch are discarded instead of being written into
            // the new account's database.
            if (owner != sessionManager.uid || token != sessionManager.token) {
                throw CancellationException("Session changed")
            }
            if (response.isSuccessful && response.body()?.isSuccess == true) {
                val data = response.body()?.data
                    ?.takeIf { it.isJsonObject }
                    ?.asJsonObject
                    ?: return Result.failure(Exception("资料为空"))
                // Server fields are merged with the locally known state; the group-member state is
                // passed before the friend-row state.
                val target = data.memberAccountState(
                    cachedMember?.let { MemberAccountState(it.userStatus, it.userDeleted) },
                    cachedFriend?.let { MemberAccountState(it.userStatus, it.userDeleted) }
                )
                // Local rows are updated only when the server actually sent an account state, so a
                // merged fallback value is not written back as if it were fresh.
                if (data.hasExplicitMemberAccountState()) {
                    database.syncAccountState(owner, friendId, target)
                }
                // The merged status and deleted flag replace those parsed by toFriendDetail.
                Result.success(data.toFriendDetail(friendId).copy(
                    userStatus = target.status,
                    userDeleted = target.deleted
                ))
            } else {
                val message = response.backendFailureMessage("暂时无法获取用户资料，请稍后重试")
                val body = response.body()
                // The account counts as unavailable on HTTP 404, a body code of 410, or a message
                // containing one of the backend's "user not found", "user does not exist" or
                // "account closed" phrases; any other failure is returned with the backend
                // message.
                val unavailable = response.code() == 404 ||
                    body?.code == 410 ||
                    message.contains("未找到用户") ||
                    message.contains("用户不存在") ||
                    message.contains("已注销")
                if (!unavailable) return Result.failure(Exception(message))
                // Only code 410 counts as a confirmed deletion; a 404 or message match is passed
                // on as unconfirmed.
                val explicitlyDeleted = body?.code == 410
                // With no usable local data the fallback is null and a "profile unavailable,
                // possibly closed" failure is returned.
                val cachedDeleted = deletedProfileFallback(
                    userId = friendId,
                    friend = cachedFriend,
                    member = cachedMember,
                    confirmedDeleted = explicitlyDeleted
                ) ?: return Result.failure(
                    Exception("该用户资料已不可用，可能已注销")
                )
                // Whenever a fallback profile is returned, local rows are marked deleted with
                // status 0.
                database.syncAccountState(
                    owner,
                    friendId,
                    MemberAccountState(status = 0, deleted = true)
                )
                Result.success(cachedDeleted)
            }
        } catch (error: CancellationException) {
            // Caught before the generic Exception handler so cancellation and session changes
            // propagate instead of becoming a Result.failure.
            throw error
        } catch (error: Exception) {
            Result.failure(error)
        }
    }

    suspend fun searchUsers(keyword: String): Result<List<User>> {
        return try {
            // Whitespace is trimmed first; an empty or all-blank keyword returns an empty list
            // with no request sent.
            val normalizedKeyword = keyword.trim()
            if (normalizedKeyword.isBlank()) {
                return Result.success(emptyList())
            }
            val response = api.searchFriends(normalizedKeyword)
            if (response.isSuccessful && response.body()?.isSuccess == true) {
                // The id is taken from the first of four key spellings present; entries with no
                // positive id are dropped rather than failing the search.
                val users = response.body()?.data?.asObjectList().orEmpty().mapNotNull { item ->
                    val id = item.longOrZero("userId", "user_id", "friendId", "friend_id")
                    if (id <= 0L) {
                        return@mapNotNull null
                    }
                    User(
                        userId = id,
                        username = item.stringOrNull("username", "phone").orEmpty(),
                        nickname = item.stringOrNull("nickname", "name", "username").orEmpty(),
                        avatar = item.stringOrNull("avatar"),
                        remark = item.stringOrNull("remark")
                    )
                }
                Result.success(users)
            } else {
                Result.failure(Exception(response.backendFailureMessage("搜索失败，请稍后重试")))
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Result.failure(error)
        }
    }

    /**
     * Transport errors are rewrapped with a user-facing "check your network" message, keeping the
     * original as cause; backend-level outcomes come from friendRequestResult.
     */
    suspend fun sendFriendRequest(toUserId: Long, content: String): Result<String> {
        return try {
            api.sendFriendRequest(toUserId, content).friendRequestResult()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Result.failure(Exception("好友请求发送失败，请检查网络后重试", error))
        }
    }

    suspend fun loadReceivedRequests(): Result<List<FriendRequest>> {
        return try {
            // The owner is captured so the batched local lookups below can stop if the account
            // switches partway.
            val owner = sessionManager.uid
            val database = databaseProvider()
            val response = api.friendRequests()
            if (!response.isSuccessful || response.body()?.isSuccess != true) {
                return Result.failure(Exception(response.body()?.displayMessage ?: "加载失败"))
            }
            // Entries without a positive id are skipped; missing text falls back to a default
            // request message and an "unknown user" nickname.
            val requests = response.body()?.data?.asObjectList().orEmpty().mapNotNull { item ->
                val id = item.longOrZero("id")
                if (id <= 0L) return@mapNotNull null
                // Passing null for both fallbacks means only fields present inline in this item
                // decide the state.
                val inlineState = item.memberAccountState(null, null)
                FriendRequest(
                    id = id,
                    fromId = item.longOrZero("fromId", "from_id"),
                    toId = item.longOrZero("toId", "to_id"),
                    content = item.stringOrNull("content") ?: "请求添加你为好友",
                    status = item.intOrZero("status"),
                    nickname = item.stringOrNull("nickname", "name", "username") ?: "未知用户",
                    avatar = item.stringOrNull("avatar"),
                    userStatus = inlineState.status,
                    userDeleted = inlineState.deleted
                )
            }
            // Requests without an inline account state are resolved in small batches.
            val missingStates = requests
                .filter { it.userStatus == null && !it.userDeleted }
                .map { it.fromId }
                .filter { it > 0L }
                .distinct()
                .chunked(4)
                .fold(mutableMapOf<Long, MemberAccountState>()) { resolved, ids ->
                    if (owner != sessionManager.uid) {
                        throw CancellationException("账号已切换")
                    }
                    // coroutineScope makes each chunk finish, or fail as a whole, before the next
                    // chunk starts.
                    resolved.putAll(coroutineScope {
                        ids.map { userId ->
                            async {
                                // The friend row is preferred; the group member record is
                                // consulted only when no friend row exists, and senders found in
                                // neither stay unresolved.
                                val state = database.friendDao().findById(owner, userId)
                                    ?.let { MemberAccountState(it.userStatus, it.userDeleted) }
                                    ?: database.groupDao().knownMemberAccount(userId)
                                        ?.let { MemberAccountState(it.userStatus, it.userDeleted) }
                                state?.let { userId to it }
                            }
                        }.awaitAll().filterNotNull()
                    })
                    resolved
                }
            // Checked again after the last chunk so results gathered for the previous account are
            // not returned.
            if (owner != sessionManager.uid) throw CancellationException("账号已切换")
            val resolvedRequests = requests.map { request ->
                val state = missingStates[request.fromId]
                // Resolved states fill in only requests that still lack one; inline server states
                // are never overwritten.
                if (request.userStatus == null && !request.userDeleted && state != null) {
                    request.copy(userStatus = state.status, userDeleted = state.deleted)
                } else request
            }
            Result.success(resolvedRequests)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Result.failure(error)
        }
    }

    suspend fun acceptRequest(requestId: Long, friendId: Long): Result<String> {
        return try {
            // The uid is captured before the call so the safety notice is recorded only when the
            // same account is still signed in.
            val uid = sessionManager.uid
            // Action code 1 accepts; rejectRequest sends 2 for the same endpoint.
            val response = mutateFriends { api.handleFriendRequest(requestId, 1) }
            if (response.isSuccessful && response.body()?.isSuccess == true) {
                if (uid == sessionManager.uid) {
                    safetyNotices.accepted(uid, friendId)
                }
                // A CancellationException from refreshFriends after a session change propagates
                // even though the accept succeeded.
                refreshFriends()
                // The response data string is preferred, then the display message, then an empty
                // string.
                Result.success(response.body()?.data ?: response.body()?.displayMessage.orEmpty())
            } else {
                Result.failure(Exception(response.body()?.displayMessage ?: "操作失败"))
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Result.failure(error)
        }
    }

    suspend fun rejectRequest(requestId: Long): Result<String> {
        return try {
            // Runs without mutateFriends or a refresh, so the friend revision and local list stay
            // unchanged.
            val response = api.handleFriendRequest(requestId, 2)
            if (response.isSuccessful && response.body()?.isSuccess == true) {
                Result.success(response.body()?.data ?: response.body()?.displayMessage.orEmpty())
            } else {
                Result.failure(Exception(response.body()?.displayMessage ?: "操作失败"))
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Result.failure(error)
        }
    }

    suspend fun loadBlockList(): Result<List<User>> {
        return try {
            val response = api.blockList()
            if (!response.isSuccessful || response.body()?.isSuccess != true) {
                return Result.failure(Exception(response.body()?.displayMessage ?: "黑名单加载失败"))
            }
            Result.success(
                response.body()?.data?.asObjectList().orEmpty().mapNotNull { item ->
                    val id = item.longOrZero("userId", "user_id", "friendId", "friend_id")
                    if (id <= 0L) return@mapNotNull null
                    val blockedState = item.memberAccountState(null, null)
                    User(
                        userId = id,
                        username = item.stringOrNull("username", "phone").orEmpty(),
                        nickname = item.stringOrNull("remark", "nickname", "name", "username") ?: "用户",
                        avatar = item.stringOrNull("avatar"),
                        userStatus = blockedState.status,
                        userDeleted = blockedState.deleted,
                        remark = item.stringOrNull("remark")
                    )
                }
            )
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Result.failure(error)
        }
    }

    suspend fun remarkFriend(friendId: Long, remark: String): Result<String> {
        return try {
            // The remark is trimmed before sending, so leading or trailing spaces never reach the
            // server.
            val response = mutateFriends { api.remarkFriend(friendId, remark.trim()) }
            if (response.isSuccessful && response.body()?.isSuccess == true) {
                refreshFriends()
                Result.success(response.body()?.data ?: response.body()?.displayMessage.orEmpty())
            } else {
                Result.failure(Exception(response.body()?.displayMessage ?: "备注设置失败"))
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Result.failure(error)
        }
    }

    suspend fun deleteFriend(friendId: Long): Result<String> {
        return try {
            // The lock covers the server call, the session check and the local write, so they run
            // as one unit with respect to other holders of friendSyncMutex.
            friendSyncMutex.withLock {
                val owner = sessionManager.uid
                val token = sessionManager.token
                val database = databaseProvider()
                val response = mutateFriends { deleteFriendResponse(friendId) }
                if (owner != sessionManager.uid || token != sessionManager.token) {
                    throw CancellationException("Session changed")
                }
                if (response.isSuccessful && response.body()?.isSuccess == true) {
                    // Instead of reloading the whole list, only this friend's row is flagged
                    // deleted, and cached profiles are dropped so the next detail read refetches.
                    database.friendDao().markDeleted(owner, friendId)
                    detailCache.invalidate()
                    safetyNotices.removed(owner, friendId)
                    Result.success(response.body()?.data ?: response.body()?.displayMessage.orEmpty())
                } else {
                    Result.failure(Exception(response.body()?.displayMessage ?: "删除好友失败"))
                }
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Result.failure(error)
        }
    }

    suspend fun blockFriend(friendId: Long): Result<String> {
        return try {
            // The server call runs inside mutateFriends; after it succeeds, refreshFriends reloads
            // the list so the local rows follow the server.
            val response = mutateFriends { api.blockFriend(friendId) }
            if (response.isSuccessful && response.body()?.isSuccess == true) {
                refreshFriends()
                Result.success(response.body()?.data ?: response.body()?.displayMessage.orEmpty())
            } else {
                Result.failure(Exception(response.body()?.displayMessage ?: "拉黑失败"))
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Result.failure(error)
        }
    }

    suspend fun unblockFriend(friendId: Long): Result<String> {
        return try {
            // Mirrors blockFriend: the revision bump comes first and the refresh follows success.
            val response = mutateFriends { api.unblockFriend(friendId) }
            if (response.isSuccessful && response.body()?.isSuccess == true) {
                refreshFriends()
                Result.success(response.body()?.data ?: response.body()?.displayMessage.orEmpty())
            } else {
                Result.failure(Exception(response.body()?.displayMessage ?: "取消拉黑失败"))
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Result.failure(error)
        }
    }

    // Repeats the shared refresh until no mutation happened while it was running.
    suspend fun refreshFriends(): Boolean {
        // Owner and token are fixed for the whole loop; each pass re-reads the revision.
        val owner = sessionManager.uid
        val token = sessionManager.token
        while (true) {
            if (owner != sessionManager.uid || token != sessionManager.token) {
                throw CancellationException("Session changed")
            }
            val revision = friendRevision.get()
            // A caller arriving while a reload for the same owner, token and revision is in
            // progress uses that same cache entry.
            val refreshed = listRefresh.get(Triple(owner, token, revision)) {
                refreshFriendsResult(owner, token, revision)
            }
            if (owner != sessionManager.uid || token != sessionManager.token) {
                throw CancellationException("Session changed")
            }
            // Example: the pass reads revision 5 and reloads; a remark meanwhile bumps it to 7, so
            // the loop runs again with key revision 7 and returns that pass's outcome.
            if (revision == friendRevision.get()) return refreshed
        }
    }

    internal suspend fun refreshFriendsLocked(ownerId: Long, ownerToken: String?, revision: Long): Boolean {
        if (ownerId != sessionManager.uid || ownerToken != sessionManager.token) {
            throw CancellationException("Session changed")
        }
        // The revision is checked at entry, again after parsing and again just before writing, so
        // a mutation at any of those points makes the call return false without writing.
        if (revision != friendRevision.get()) return false
        // Cached profiles are dropped before the network call and again after the write.
        detailCache.invalidate()
        val response = api.friends()
        val body = response.body()
        if (!response.isSuccessful || body == null || !body.isSuccess) return false
        val data = body.data
        if (data == null || !data.isJsonArray) return false
        val items = data.asObjectList()
        // A partially parseable list must not replace the local friend list.
        if (items.size != data.asJsonArray.size()) return false
        // A single entry without a positive id rejects the whole list rather than silently
        // dropping a friend.
        if (items.any { it.longOrZero("friendId", "friend_id", "userId", "user_id") <= 0L }) return false
        if (ownerId <= 0L || ownerId != sessionManager.uid || ownerToken != sessionManager.token) {
            return false
        }
        if (revision != friendRevision.get()) return false
        val database = databaseProvider()
        // Only this owner's non-deleted rows count as previous friends; they supply fallback
        // account states and the id set handed to safety notices.
        val localFriends = database.friendDao().listAll()
            .filter { it.ownerId == ownerId && !it.deleted }
            .associateBy { it.friendId }
        val previousIds = localFriends.keys
        val explicitStates = LinkedHashMap<Long, MemberAccountState>()
        val friends = items.mapNotNull { item ->
            val friendId = item.longOrZero("friendId", "friend_id", "userId", "user_id")
            if (friendId <= 0L) return@mapNotNull null
            val cachedState = localFriends[friendId]?.let { MemberAccountState(it.userStatus, it.userDeleted) }
            val state = item.memberAccountState(cachedState, null)
            // Only states the server sent explicitly are collected for ApplyFriendRefresh; the
            // others come from the cached row.
            if (item.hasExplicitMemberAccountState()) {
                explicitStates[friendId] = state
            }
            FriendEntity(
                ownerId,
                friendId,
                item.stringOrNull("name", "nickname", "username").orEmpty(),
                item.stringOrNull("remark"),
                item.stringOrNull("avatar"),
                item.intOrZero("status").takeIf { it != 0 } ?: 1,
                item.longOrZero("createdAt", "created_at"),
                false,
                state.status,
                state.deleted
            )
        }
        // Final check before any write, since parsing and local reads may have overlapped a login
        // switch or a mutation.
        if (ownerId != sessionManager.uid ||
            ownerToken != sessionManager.token ||
            revision != friendRevision.get()
        ) {
            return false
        }
        // The new id set and the previous id set are handed over together.
        safetyNotices.synchronize(ownerId, friends.map { it.friendId }.toSet(), previousIds)
        // The entities and explicit states are applied inside one Room transaction, so readers see
        // either the old friend list or the new one.
        database.withTransaction {
            ApplyFriendRefresh(revision, this, ownerId, ownerToken, database, friends, explicitStates)
        }
        detailCache.invalidate()
        return true
    }

    suspend fun handleFriendAccepted(data: JsonObject) {
        // Bumped before anything else so a refresh already running for the old revision discards
        // its result, even when the payload has no usable user id and the method returns early.
        friendRevision.incrementAndGet()
        val userId = data.longOrZero("userId", "user_id")
        if (userId <= 0L) return
        safetyNotices.accepted(sessionManager.uid, userId)
        refreshFriends()
    }

    suspend fun handleFriendRemove(data: JsonObject) {
        friendRevision.incrementAndGet()
        // The acting user id is optional; the refresh runs whether or not it is present.
        val actorId = data.longOrZero("actorUid", "actor_uid")
        if (actorId > 0L) {
            safetyNotices.removed(sessionManager.uid, actorId)
        }
        refreshFriends()
    }

    suspend fun handleFriendBlocked(data: JsonObject) {
        // The payload is not read; the event only invalidates running refreshes and starts a new
        // one.
        friendRevision.incrementAndGet()
        refreshFriends()
    }

    /**
     * On logout: drops the friend reads cached for the session that ended and makes a refresh
     * still running for it discard its result.
     */
    suspend fun clearSession() {
        friendRevision.incrementAndGet()
        listRefresh.invalidate()
        detailCache.invalidate()
    }

    private fun JsonObject.toFriendDetail(fallbackId: Long): FriendDetail {
        // The id from the response wins when positive; otherwise the requested id is used.
        val responseId = longOrZero("userId", "user_id", "friendId", "friend_id")
        return FriendDetail(
            userId = responseId.takeIf { it > 0L } ?: fallbackId,
            username = stringOrNull("username", "phone").orEmpty(),
            nickname = stringOrNull("nickname", "name", "username").orEmpty(),
            avatar = stringOrNull("avatar"),
            remark = stringOrNull("remark"),
            isFriend = get("isFriend")
                ?.takeIf { !it.isJsonNull }
                ?.let { element ->
                    runCatching { element.asBoolean }.getOrNull() == true ||
                        runCatching { element.asInt == 1 }.getOrDefault(false)
                }
                ?: false,
            status = intOrZero("status"),
            userStatus = stringOrNull("userStatus", "user_status")?.toIntOrNull(),
            userDeleted = intOrZero("userDeleted", "user_deleted") == 1
        )
    }
}
