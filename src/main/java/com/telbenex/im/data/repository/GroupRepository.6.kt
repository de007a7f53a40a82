package com.telbenex.im.data.repository

import com.telbenex.im.core.network.ApiResult
import com.telbenex.im.core.network.TelbenexApi
import java.util.concurrent.CancellationException
import retrofit2.Response

class GroupRepository(
    private val api: TelbenexApi
) {
    suspend fun muteMember(groupId: Long, memberId: Long, minutes: Int): Result<String> {
        return try {
            // A zero or negative duration is raised to 1, so -5 sends 1 minute.
            val response = mutate { api.muteGroupMember(groupId, memberId, minutes.coerceAtLeast(1)) }
            val result = response.body()
            // HTTP success alone is not enough: the body must also report success, and a null body
            // falls through to the fallback failure message.
            if (response.isSuccessful && result?.isSuccess == true) {
                // Roles are refreshed only after the server confirms the change.
                refreshAfterMutation { refreshMemberRoles(groupId) }
                // When data is null, the server's display message becomes the success value.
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

    suspend fun unmuteMember(groupId: Long, memberId: Long): Result<String> {
        return try {
            val response = mutate { api.unmuteGroupMember(groupId, memberId) }
            val result = response.body()
            if (response.isSuccessful && result?.isSuccess == true) {
                refreshAfterMutation { refreshMemberRoles(groupId) }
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
                refreshAfterMutation { refreshMemberRoles(groupId) }
                refreshAfterMutation { refreshGroupMembers(groupId) }
                refreshAfterMutation { refreshProfile() }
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

}
