/*
 * Wraps the account endpoints (SMS codes, registration, password reset, login, account deletion)
 * and turns each response into a Result whose failure message can be shown to the user. Login is
 * the only flow that changes local state: it prepares per-user storage, saves the session, runs
 * the ready callback and then tries to connect the websocket. If any step after the save throws,
 * the saved session is rolled back through logout. Logout and account deletion close the websocket
 * before clearing the session.
 */
package com.telbenex.im.data.repository

import android.database.sqlite.SQLiteException

import com.telbenex.im.core.device.DeviceInfoProvider
import com.telbenex.im.core.log.AppFileLogger
import com.telbenex.im.core.network.ForgetPasswordRequest
import com.telbenex.im.core.network.LoginRequest
import com.telbenex.im.core.network.RegisterRequest
import com.telbenex.im.core.network.SmsCodeRequest
import com.telbenex.im.core.network.TelbenexApi
import com.telbenex.im.core.session.SessionManager
import com.telbenex.im.core.ws.TelbenexWsClient
import com.telbenex.im.domain.model.User

import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException

import javax.net.ssl.SSLException

import kotlinx.coroutines.flow.StateFlow

import retrofit2.HttpException

/**
 * prepareLoginStorage gets the user ID before the session is saved, and onLoginReady runs only
 * after the save has finished.
 */
class AuthRepository(
    private val api: TelbenexApi,
    private val sessionManager: SessionManager,
    private val wsClient: TelbenexWsClient,
    private val deviceInfoProvider: DeviceInfoProvider,
    private val prepareLoginStorage: suspend (Long) -> Unit,
    private val onLoginReady: suspend () -> Unit,
) {
    val loggedIn: StateFlow<Boolean> = sessionManager.loggedIn
    val lastLoginAccount: String? get() = sessionManager.lastLoginAccount

    suspend fun sendRegisterSmsCode(phone: String, inviteCode: String): Result<String> {
        // A blank or whitespace-only invite code is sent as null rather than as an empty string.
        val resp = api.sendSmsCode(SmsCodeRequest(phone = phone, inviteCode = registrationInviteCode(inviteCode)))
        val body = resp.body()
        // Success needs both an HTTP 2xx status and a body flagged as successful. A missing body
        // falls back to the fixed message.
        return if (resp.isSuccessful && body?.isSuccess == true) {
            Result.success(body.displayMessage)
        } else {
            Result.failure(Exception(body?.displayMessage ?: "验证码发送失败"))
        }
    }

    suspend fun sendForgetPasswordSmsCode(phone: String): Result<String> {
        // This request uses the "forgetPwd" scene and never sends an invite code.
        val resp = api.sendSmsCode(SmsCodeRequest(phone = phone, scene = "forgetPwd"))
        val body = resp.body()
        return if (resp.isSuccessful && body?.isSuccess == true) {
            Result.success(body.displayMessage)
        } else {
            Result.failure(Exception(body?.displayMessage ?: "验证码发送失败"))
        }
    }

    suspend fun forgetPassword(phone: String, code: String, newPassword: String): Result<String> {
        val resp = api.forgetPassword(
            ForgetPasswordRequest(
                phone = phone.trim(),
                code = code.trim(),
                newPassword = newPassword,
            ),
        )
        val body = resp.body()
        return if (resp.isSuccessful && body?.isSuccess == true) {
            Result.success(body.displayMessage)
        } else {
            Result.failure(Exception(body?.displayMessage ?: "重置密码失败"))
        }
    }

    suspend fun register(
        username: String,
        password: String,
        phone: String,
        smsCode: String,
        inviteCode: String,
        email: String?,
        nickname: String?,
    ): Result<String> {
        val resp = api.register(
            RegisterRequest(
                username = username,
                password = password,
                phone = phone,
                smsCode = smsCode,
                inviteCode = registrationInviteCode(inviteCode),
                email = email?.takeIf { it.isNotBlank() },
                nickname = nickname?.takeIf { it.isNotBlank() },
            ),
        )
        val body = resp.body()
        return if (resp.isSuccessful && body?.isSuccess == true) {
            // A string payload in data is preferred over the generic display message.
            Result.success((body.data as? String) ?: body.displayMessage)
        } else {
            Result.failure(Exception(body?.displayMessage ?: "注册失败"))
        }
    }

    /**
     * For example, "  " becomes null and " AB1 " becomes "AB1".
     */
    private fun registrationInviteCode(value: String): String? = value.trim().takeIf { it.isNotEmpty() }

    suspend fun login(account: String, password: String): Result<User> {
        // Set only once saveLogin returns, so the catch blocks know whether there is a session to
        // undo.
        var loginSaved = false
        return try {
            val resp = api.login(
                LoginRequest(
                    username = account,
                    password = password,
                    platform = deviceInfoProvider.platform(),
                    deviceId = deviceInfoProvider.deviceId(),
                ),
            )
            if (!resp.isSuccessful) {
                // Non-2xx responses are thrown so that the catch below can map them to a message
                // through loginMessage.
                throw HttpException(resp)
            }
            // These early returns happen before anything is saved, so no rollback is needed.
            val body = resp.body() ?: return Result.failure(Exception("登录失败：空响应"))
            if (!body.isSuccess) {
                return Result.failure(Exception(body.displayMessage))
            }
            val data = body.data ?: return Result.failure(Exception("登录失败：缺少登录数据"))
            val token = data.token?.takeIf { it.isNotBlank() } ?: return Result.failure(Exception("登录失败：缺少 token"))
            val userDto = data.user ?: data.userInfo
            // The ID is taken from the nested user object first, then from uid, then from userId.
            // Any missing or non-positive value fails the login.
            val userId = userDto?.userId ?: data.uid ?: data.userId ?: 0L
            if (userId <= 0L) return Result.failure(Exception("登录失败：缺少用户 ID"))
            // A blank username falls back to the typed account, and a blank nickname falls back to
            // that username.
            val username = userDto?.username?.takeIf { it.isNotBlank() } ?: account
            val nickname = userDto?.nickname?.takeIf { it.isNotBlank() } ?: username

            // If this throws, loginSaved is still false, so the catch reports the error without
            // calling logout.
            prepareLoginStorage(userId)
            sessionManager.saveLogin(
                token = token,
                userId = userId,
                nickname = nickname,
                username = username,
                avatar = userDto?.avatar,
                phone = userDto?.phone,
                account = account,
            )
            loginSaved = true
            // A failure here happens after the save, so the catch calls logout to clear the
            // half-finished session.
            onLoginReady()
            // A websocket failure is only logged. The login still succeeds and the connection is
            // left for later.
            runCatching {
                wsClient.connect()
            }.onFailure { error ->
                AppFileLogger.w("Auth", "websocket connect deferred", error)
            }
            Result.success(User(userId, username, nickname, userDto?.avatar, userDto?.remark))
        } catch (error: CancellationException) {
            if (loginSaved) {
                logout()
            }
            throw error
        } catch (error: Exception) {
            if (loginSaved) {
                logout()
            }
            AppFileLogger.w("Auth", "login failed: ${error.javaClass.simpleName}", error)
            Result.failure(Exception(loginMessage(error), error))
        }
    }

    /**
     * The timeout, unknown-host and SSL cases must come before IOException, because those
     * exceptions are IOException subclasses. For example, an HTTP 503 or 408 gives the server
     * message, while an HTTP 401 gives the "check account" message.
     */
    private fun loginMessage(error: Exception): String =
        when (error) {
            is HttpException ->
                when {
                    error.code() == 408 || error.code() in 500..599 -> "服务器暂时无法连接，请稍后重试"
                    else -> "登录请求未通过，请检查账号信息后重试"
                }
            is SocketTimeoutException -> "连接服务器超时，请检查网络后重试"
            is UnknownHostException -> "无法连接服务器，请检查网络或 DNS 设置"
            is SSLException -> "安全连接失败，请检查网络后重试"
            is SQLiteException -> "本地数据初始化失败，请重启应用后重试"
            is IOException -> "网络连接失败，请稍后重试"
            else -> error.message?.takeIf { it.isNotBlank() } ?: "登录失败，请稍后重试"
        }

    /**
     * The socket is closed before the session is cleared. forgetAccount is passed straight to
     * sessionManager.
     */
    fun logout(forgetAccount: Boolean = false) {
        wsClient.close()
        sessionManager.logout(forgetAccount)
    }

    suspend fun deleteAccount(): Result<String> {
        val resp = api.deleteAccount()
        val body = resp.body()
        return if (resp.isSuccessful && body?.isSuccess == true) {
            // The local session is cleared, with forgetAccount set, only when the server confirms
            // the deletion. A failed deletion leaves the user logged in.
            logout(forgetAccount = true)
            Result.success((body.data as? String) ?: body.displayMessage)
        } else {
            Result.failure(Exception(body?.displayMessage ?: "注销失败"))
        }
    }
}
