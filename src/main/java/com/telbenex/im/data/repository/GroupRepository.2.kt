package com.telbenex.im.data.repository

import androidx.room.withTransaction
import com.telbenex.im.core.network.GroupCreateRequest
import com.telbenex.im.core.network.TelbenexApi
import com.telbenex.im.core.session.SessionManager
import com.telbenex.im.data.local.TelbenexDatabase
import com.telbenex.im.domain.model.Group
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

class GroupRepository(
    private val api: TelbenexApi,
    private val databaseProvider: () -> TelbenexDatabase,
    internal val sessionManager: SessionManager,
    private val safetyNotices: FriendSafetyNoticeRepository
) {
    internal val groupRevision = AtomicLong(0L)

    /**
     * Keyed by session and revision, so concurrent callers for the same state share one fetch, and
     * a new revision or session starts a separate one.
     */
    private val listRefresh = SharedReadCache<Triple<Long, String, Long>, Boolean>()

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
                // If this coroutine itself was cancelled, this throws first, so the caller's own
                // cancellation is never swallowed into a retry.
                currentCoroutineContext().ensureActive()
                // A cancellation while the session is unchanged but the revision moved is treated
                // as a superseded fetch and retried with the new revision; anything else
                // propagates.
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

    internal suspend fun refreshGroupsCore(): Boolean {
        // Captured before the network call, so it reflects the state this response was requested
        // against.
        val revision = groupRevision.get()
        val uid = sessionManager.getUid()
        val token = sessionManager.getToken()
        val response = read("list") { api.groups() }
        val body = response.body()
        if (!response.isSuccessful || body?.isSuccess() != true) return false
        val groups = requireGroupArray(body.data, "群列表")
        // One unconvertible entry fails the whole refresh rather than storing a partial list.
        val entities = groups.map { group ->
            requireNotNull(group.toGroupEntity()) {
                "群列表数据异常，请稍后重试"
            }
        }
        // The session may have changed during the request; never write another account's list into
        // the database.
        if (uid != sessionManager.getUid() || token != sessionManager.getToken()) {
            throw CancellationException("Session changed")
        }
        val database = databaseProvider()
        database.withTransaction {
            refreshGroupsTransaction(
                revision = revision,
                uid = uid,
                token = token,
                database = database,
                entities = entities
            )
        }
        return true
    }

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
            // Counts UTF-16 chars after trimming.
            if (groupName.length > 25) return Result.failure(Exception("群名称最多 25 个字"))
            if (memberIds.isEmpty()) return Result.failure(Exception("请选择群成员"))
            val response = mutate {
                api.createGroup(
                    GroupCreateRequest(
                        name = groupName,
                        avatar = avatar,
                        notice = notice,
                        userIds = memberIds.joinToString(",")
                    )
                )
            }
            val body = response.body()
            if (response.isSuccessful && body?.isSuccess() == true) {
                val payload = body.data
                    ?.takeIf { it.isJsonObject }
                    ?.asJsonObject
                val entity = payload?.toGroupEntity()
                    ?: return Result.failure(Exception("创建成功但缺少群信息"))
                databaseProvider().groupDao().upsert(entity)
                // The notice is only recorded if the account that made the request is still signed
                // in.
                if (uid == sessionManager.getUid()) {
                    safetyNotices.groupCreated(uid, entity.groupId)
                }
                refreshAfterMutation { refreshGroups() }
                return Result.success(entity.toDomain())
            }
            Result.failure(Exception(body?.displayMessage ?: "创建群聊失败"))
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            Result.failure(exception)
        }
    }

}
