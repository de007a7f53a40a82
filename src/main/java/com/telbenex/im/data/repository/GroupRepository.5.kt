package com.telbenex.im.data.repository

import com.telbenex.im.core.network.TelbenexApi
import java.util.concurrent.CancellationException

class GroupRepository(
    private val api: TelbenexApi
) {

    suspend fun addAdmin(groupId: Long, memberId: Long): Result<String> {
        return try {
            val response = mutate { api.addGroupAdmin(groupId = groupId, body = memberId.toString()) }
            val body = response.body()
            // Success needs both an HTTP success and a body flagged isSuccess, so a null body
            // counts as failure.
            return if (response.isSuccessful && body?.isSuccess == true) {
                refreshAfterMutation {
                    // A group whose members were already paged reloads only the first page of 50;
                    // otherwise the full member refresh runs.
                    if (groupId in memberLoadCache) {
                        loadGroupMemberPage(groupId = groupId, cursor = 0, pageSize = 50)
                    } else {
                        refreshGroupMembers(groupId)
                    }
                    loadGroupNoticePage(groupId = groupId, cursor = 0, pageSize = 50)
                    refreshGroupDetail(groupId)
                }
                // When data is null, the server's display message becomes the success value.
                Result.success(body.data ?: body.displayMessage)
            } else {
                Result.failure(Exception(body?.displayMessage ?: "设置管理员失败"))
            }
        } catch (e: CancellationException) { throw e } catch (e: Exception) { Result.failure(e) }
    }

    suspend fun removeAdmin(groupId: Long, memberId: Long): Result<String> {
        return try {
            val response = mutate { api.removeGroupAdmin(groupId = groupId, memberId = memberId) }
            val body = response.body()
            return if (response.isSuccessful && body?.isSuccess == true) {
                refreshAfterMutation {
                    if (groupId in memberLoadCache) {
                        loadGroupMemberPage(groupId = groupId, cursor = 0, pageSize = 50)
                    } else {
                        refreshGroupMembers(groupId)
                    }
                    refreshGroupDetail(groupId)
                }
                Result.success(body.data ?: body.displayMessage)
            } else {
                Result.failure(Exception(body?.displayMessage ?: "取消管理员失败"))
            }
        } catch (e: CancellationException) { throw e } catch (e: Exception) { Result.failure(e) }
    }

    suspend fun kickMembers(groupId: Long, memberIds: List<Long>): Result<String> {
        return try {
            // Duplicates and non-positive ids are dropped before sending, e.g. [3, 3, 0, -1, 7]
            // becomes [3, 7] and is sent as "3,7".
            val ids = memberIds.distinct().filter { it > 0 }
            // If no ids remain, this fails before any request is made.
            if (ids.isEmpty()) return Result.failure(Exception("请选择成员"))
            val response = mutate { api.kickGroupMembers(groupId = groupId, memberIds = ids.joinToString(",")) }
            val body = response.body()
            return if (response.isSuccessful && body?.isSuccess == true) {
                refreshAfterMutation {
                    if (groupId in memberLoadCache) {
                        loadGroupMemberPage(groupId = groupId, cursor = 0, pageSize = 50)
                    } else {
                        refreshGroupMembers(groupId)
                    }
                }
                refreshAfterMutation {
                    getMyGroupsAndReport(force = true)
                }
                Result.success(body.data ?: body.displayMessage)
            } else {
                Result.failure(Exception(body?.displayMessage ?: "移除成员失败"))
            }
        } catch (e: CancellationException) { throw e } catch (e: Exception) { Result.failure(e) }
    }

}
