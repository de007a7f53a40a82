package com.telbenex.im.data.repository

import com.telbenex.im.core.network.TelbenexApi
import com.telbenex.im.core.session.SessionManager
import com.telbenex.im.data.local.TelbenexDatabase
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class GroupRepository(
    private val api: TelbenexApi,
    private val databaseProvider: () -> TelbenexDatabase,
    internal val sessionManager: SessionManager
) {
    private val groupListMutex = Mutex()

    suspend fun quitGroup(groupId: Long): Result<String> = try {
        // Zero and negative ids fail here without a network call.
        if (groupId <= 0) {
            Result.failure(Exception("群聊不存在"))
        } else {
            val uid = sessionManager.uid
            val token = sessionManager.token
            // Obtained before the request, so the later write uses the database from call time.
            val db = databaseProvider()
            val safeGroupId = groupId

            val response = mutate { api.quitGroup(safeGroupId) }
            val body = response.body()
            if (!response.isSuccessful || body == null || !body.isSuccess()) {
                Result.failure(Exception(body?.displayMessage ?: "退出群聊失败"))
            } else {
                // Holding the mutex keeps the session check and the write together relative to
                // other holders of this lock.
                groupListMutex.withLock {
                    // Skip the local write if the session changed while the request ran
                    if (uid != sessionManager.uid || token != sessionManager.token) {
                        // Thrown as cancellation rather than returned as a failure, so the outer
                        // catch rethrows it and the caller gets no Result.
                        throw CancellationException("Session changed")
                    }
                    db.groupDao().markGroupDeleted(safeGroupId)
                }
                // Falls back to the server message when data is null.
                Result.success(body.data ?: body.displayMessage)
            }
        }
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation is not turned into Result.failure by the catch below.
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }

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
            if (!response.isSuccessful || body == null || !body.isSuccess()) {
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

}
