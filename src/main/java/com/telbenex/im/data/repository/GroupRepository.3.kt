package com.telbenex.im.data.repository

import com.google.gson.JsonElement
import com.telbenex.im.core.network.GroupUpdateRequest
import com.telbenex.im.core.network.TelbenexApi
import com.telbenex.im.core.network.stringOrNull
import java.util.concurrent.CancellationException

class GroupRepository(private val api: TelbenexApi) {
    suspend fun updateGroupInfo(groupId: Long, name: String?, avatar: String?, notice: String?): Result<String?> {
        return try {
            if (groupId <= 0L) return Result.failure(Exception("群聊不存在"))
            val trimmedName = name?.trim()
            // The limit applies to the trimmed name, counted in UTF-16 chars; a null name skips
            // the check.
            if (trimmedName != null && trimmedName.length > 25) {
                return Result.failure(Exception("群名称最多 25 个字"))
            }
            val response = mutate { api.updateGroup(GroupUpdateRequest(groupId, trimmedName, avatar, notice)) }
            val body = response.body()
            if (response.isSuccessful && body?.isSuccess() == true) {
                // Refresh runs only after the server confirms the update.
                refreshAfterMutation { refreshGroupAfterUpdate(groupId) }
                // When data is null, the display message is returned instead.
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

    suspend fun fetchGroupQrToken(groupId: Long): Result<String?> {
        return try {
            if (groupId <= 0L) return Result.success(null)
            val response = api.groupQrCodeToken(groupId)
            val body = response.body()
            // An HTTP error, empty body or unsuccessful envelope yields success(null), not a
            // failure; only thrown exceptions become failures.
            if (!response.isSuccessful || body == null || !body.isSuccess()) {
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

    suspend fun inviteMembers(groupId: Long, memberIds: List<Long>): Result<String?> {
        return try {
            // Duplicates and non-positive ids are dropped before the empty check, e.g. [3, 3, 0,
            // 5] is sent as "3,5"; a list holding only invalid ids fails without a request.
            val ids = memberIds.distinct().filter { it > 0L }
            if (groupId <= 0L) return Result.failure(Exception("群聊不存在"))
            if (ids.isEmpty()) return Result.failure(Exception("请选择要邀请的成员"))

            val response = mutate { api.inviteToGroup(groupId, ids.joinToString(",")) }
            val body = response.body()
            if (response.isSuccessful && body?.isSuccess() == true) {
                refreshAfterMutation { refreshGroupAfterInvite(groupId) }
                refreshAfterMutation { refreshMembersAfterInvite(groupId) }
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
}
