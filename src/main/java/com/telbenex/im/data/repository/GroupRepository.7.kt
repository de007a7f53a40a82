package com.telbenex.im.data.repository

import com.telbenex.im.core.log.AppFileLogger
import com.telbenex.im.core.network.TelbenexApi
import com.telbenex.im.core.network.longOrZero
import com.telbenex.im.core.session.SessionManager
import com.telbenex.im.data.local.TelbenexDatabase
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// This file shows part of the GroupRepository class: the group-info refresh path,
// the follow-up refresh helper, and the member refresh entry point.
// Members used here but declared elsewhere in the class:
//   private fun applyMuteState(groupId: Long, muteAll: Boolean, muteVersion: Long)
//   private suspend fun batch(path: String, refresh: suspend () -> Unit)
//   private suspend fun read(path: String, load: suspend () -> Response<ApiResult<JsonElement>>): Response<ApiResult<JsonElement>>
//   private suspend fun refreshMembersCore(groupId: Long)
//   private fun JsonObject.toGroupEntity(): GroupEntity
class GroupRepository(private val api: TelbenexApi, private val databaseProvider: () -> TelbenexDatabase, private val sessionManager: SessionManager) {
    /**
     * Keeps the revision and session checks together with the upsert.
     */
    private val groupListMutex: Mutex = Mutex()

    /**
     * A change between the start and end of a group-info request makes that refresh drop its
     * result.
     */
    private val groupRevision: AtomicLong = AtomicLong(0L)

    // A failed follow-up refresh must not fail the mutation that already succeeded.
    private suspend fun refreshAfterMutation(refresh: suspend () -> Unit) {
        // Cancellation is rethrown so the coroutine still stops. Other failures are only logged.
        try { refresh() } catch (e: CancellationException) { throw e } catch (e: Exception) { AppFileLogger.w("GroupRequest", "Group operation succeeded; follow-up refresh failed", e) }
    }

    suspend fun refreshGroupInfo(groupId: Long) = batch("info:$groupId") { refreshGroupInfoCore(groupId) }

    /**
     * Uid, token and revision are captured before the request; if any differ afterwards, the
     * response is dropped with a CancellationException. The session is checked again inside the
     * lock because it can change while waiting. A uid of 0 or below returns without a request. A
     * missing or non-boolean muteAll counts as false.
     */
    private suspend fun refreshGroupInfoCore(groupId: Long) { val revision = groupRevision.get(); val generation = sessionManager.getUid(); val token = sessionManager.getToken(); if (generation <= 0L) return; val response = read("info:$groupId") { api.groupInfo(groupId) }; val result = response.body(); if (!response.isSuccessful || result == null || !result.isSuccess) error(result?.displayMessage ?: "群资料刷新失败，请稍后重试"); val data = result.data?.takeIf { it.isJsonObject }?.asJsonObject; val group = data?.toGroupEntity(); require(group != null && data != null) { "群资料数据异常，请稍后重试" }; applyMuteState(groupId, data.get("muteAll")?.let { runCatching { it.asBoolean }.getOrNull() } ?: false, data.longOrZero("muteVersion")); if (generation != sessionManager.getUid() || token != sessionManager.getToken()) throw CancellationException("Session changed"); groupListMutex.withLock { if (revision != groupRevision.get()) throw CancellationException("Group state changed"); if (generation != sessionManager.getUid() || token != sessionManager.getToken()) throw CancellationException("Session changed"); databaseProvider().groupDao().upsert(group) } }

    suspend fun refreshMembers(groupId: Long) = batch("members:$groupId") { refreshMembersCore(groupId) }
}
