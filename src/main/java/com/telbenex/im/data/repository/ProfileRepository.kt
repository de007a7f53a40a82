/*
 * Wraps the profile, presence, privacy and password endpoints of TelbenexApi and returns each
 * outcome as a Result. Profile reads go through a shared cache keyed by the session's uid and
 * token. Callers re-check that pair, so data fetched for one session is not applied after a
 * switch. Writes that change profile fields invalidate the cache only after the server confirms
 * success. Each public method rethrows CancellationException, so session-change aborts and
 * coroutine cancellation propagate instead of becoming failures.
 */
package com.telbenex.im.data.repository

import com.telbenex.im.core.network.TelbenexApi
import com.telbenex.im.core.network.UserDto
import com.telbenex.im.core.network.UserUpdateRequest
import com.telbenex.im.core.session.SessionManager
import com.telbenex.im.domain.model.User
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

class ProfileRepository(
    private val api: TelbenexApi,
    private val sessionManager: SessionManager,
) {
    /**
     * Keyed by the uid and token pair, so a profile read under one login is stored apart from
     * reads under another.
     */
    private val profileReads = SharedReadCache<Pair<Long, String?>, UserDto>(
        scope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
        ttl = 10_000L,
        failureTtl = 0L,
    )

    private suspend fun readProfile(): UserDto {
        val requestOwner = sessionManager.uid to sessionManager.token
        // The loader compares the session again with the pair captured before get, because the
        // session may have changed by the time it runs; a mismatch aborts before any request.
        val cached = profileReads.get(requestOwner) {
            // Never fetch on behalf of a session that is no longer current.
            if (requestOwner != (sessionManager.uid to sessionManager.token)) {
                throw CancellationException("Session changed")
            }
            val response = api.userInfo()
            val body = response.body()
            // An HTTP error, a missing body or a body whose isSuccess is false all fail the load,
            // with the server's displayMessage when a body exists, else a fixed fallback message.
            if (!response.isSuccessful || body == null || !body.isSuccess) {
                throw IllegalStateException(body?.displayMessage ?: "获取用户资料失败")
            }
            // A successful envelope with null data still fails.
            body.data ?: throw IllegalStateException("获取用户资料失败：空响应")
        }
        // Checked again after get returns, since the session can change while suspended; the value
        // then belongs to the old session and is dropped.
        if (requestOwner != (sessionManager.uid to sessionManager.token)) throw CancellationException("Session changed")
        return cached
    }

    suspend fun refreshProfile(): Result<User> {
        return try {
            val uid = sessionManager.uid
            val token = sessionManager.token
            val dto = readProfile()
            // Compares against the pair read before readProfile, so a profile fetched for an
            // earlier login is never written into the current session.
            if (uid != sessionManager.uid || token != sessionManager.token) throw CancellationException("Session changed")
            // A blank nickname or username is passed as null, while a null avatar or phone becomes
            // an empty string.
            sessionManager.updateProfile(
                nickname = dto.nickname.ifBlank { null },
                username = dto.username.ifBlank { null },
                avatar = dto.avatar.orEmpty(),
                phone = dto.phone.orEmpty(),
            )
            Result.success(dto.toDomain())
        } catch (e: CancellationException) {
            // Rethrown so session-change aborts from readProfile are not turned into a failed
            // Result.
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun updateNickname(nickname: String): Result<String> {
        return try {
            // The trimmed value is what gets validated, sent and stored, so input of only spaces
            // fails locally without a request.
            val cleanedNickname = nickname.trim()
            if (cleanedNickname.isBlank()) {
                return Result.failure(Exception("昵称不能为空"))
            }
            val response = api.updateNickname(cleanedNickname)
            val body = response.body()
            if (!response.isSuccessful || body == null || !body.isSuccess) {
                return Result.failure(Exception(body?.displayMessage ?: "昵称更新失败"))
            }
            // Reached only after the server confirms, so a failed write leaves cached reads
            // untouched.
            profileReads.invalidate()
            sessionManager.updateProfile(nickname = cleanedNickname)
            Result.success(body.data ?: "昵称已更新")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun updateAvatar(avatarUrl: String): Result<String> {
        return try {
            val cleanedAvatarUrl = avatarUrl.trim()
            if (cleanedAvatarUrl.isBlank()) {
                return Result.failure(Exception("头像地址不能为空"))
            }
            val response = api.updateAvatar(cleanedAvatarUrl)
            val body = response.body()
            if (!response.isSuccessful || body == null || !body.isSuccess) {
                return Result.failure(Exception(body?.displayMessage ?: "头像更新失败"))
            }
            profileReads.invalidate()
            sessionManager.updateProfile(avatar = cleanedAvatarUrl)
            Result.success(body.data ?: "头像已更新")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * A missing data map, a missing key or any value other than 0 reads as hidden.
     */
    suspend fun loadPresenceVisibility(): Result<Boolean> {
        return try {
            val response = api.presenceSettings()
            val body = response.body()
            if (!response.isSuccessful || body == null || !body.isSuccess) {
                throw IllegalStateException(body?.displayMessage ?: "在线隐私加载失败")
            }
            // Visibility 0 means the presence is shown.
            Result.success(body.data?.get("visibility") == 0)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun savePresenceVisibility(visible: Boolean): Result<Unit> {
        return try {
            // The inverse of the load mapping: true sends 0 and false sends 1.
            val response = api.updatePresenceSettings(
                mapOf("visibility" to if (visible) 0 else 1),
            )
            val body = response.body()
            if (!response.isSuccessful || body == null || !body.isSuccess) {
                throw IllegalStateException(body?.displayMessage ?: "在线隐私保存失败")
            }
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun loadPrivacySettings(): Result<PrivacySettings> {
        return try {
            // Goes through readProfile, so it gets the same session checks; a null
            // allowPhoneSearch or allowIdSearch defaults to true.
            val dto = readProfile()
            Result.success(
                PrivacySettings(
                    allowPhoneSearch = dto.allowPhoneSearch ?: true,
                    allowIdSearch = dto.allowIdSearch ?: true,
                ),
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun updatePrivacySettings(
        allowPhoneSearch: Boolean,
        allowIdSearch: Boolean,
    ): Result<String> {
        return try {
            val response = api.updateUser(
                UserUpdateRequest(
                    allowPhoneSearch = allowPhoneSearch,
                    allowIdSearch = allowIdSearch,
                ),
            )
            val body = response.body()
            if (!response.isSuccessful || body == null || !body.isSuccess) {
                return Result.failure(Exception(body?.displayMessage ?: "隐私设置更新失败"))
            }
            // Invalidated so a later loadPrivacySettings reads again instead of returning the
            // flags from before this change.
            profileReads.invalidate()
            Result.success(body.data ?: "隐私设置已更新")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun changePassword(oldPassword: String, newPassword: String): Result<String> {
        return try {
            // The blank checks run before the length check, and the new password is not trimmed,
            // so "12345" fails at five characters, "123456" passes, and spaces count toward the
            // minimum.
            if (oldPassword.isBlank() || newPassword.isBlank()) {
                return Result.failure(Exception("请填写完整密码"))
            }
            if (newPassword.length < 6) {
                return Result.failure(Exception("新密码至少 6 位"))
            }
            val response = api.changePassword(oldPassword, newPassword)
            val body = response.body()
            if (!response.isSuccessful || body == null || !body.isSuccess) {
                return Result.failure(Exception(body?.displayMessage ?: "修改密码失败"))
            }
            Result.success(body.data ?: "密码已修改")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
