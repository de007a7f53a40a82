/*
 * Turns a friend-request response into a Result carrying user-facing text, preferring the server's
 * wording over fixed fallbacks.
 */
package com.telbenex.im.core.network

import com.google.gson.JsonParser
import com.telbenex.im.domain.model.accountStatusWording
import retrofit2.Response

fun Response<ApiResult<String>>.friendRequestResult(): Result<String> {
    val body = body()
    if (isSuccessful && body?.isSuccess == true) {
        // On success, the first non-blank value of data, message and msg wins, ahead of the fixed
        // sent text.
        val detail = body.data?.takeIf { it.isNotBlank() } ?: body.message?.takeIf { it.isNotBlank() }
            ?: body.msg?.takeIf { it.isNotBlank() }
            ?: "好友请求已发送，等待对方通过。"
        return Result.success(detail)
    }
    val detail = body?.message?.takeIf { it.isNotBlank() } ?: body?.msg?.takeIf { it.isNotBlank() }
        ?: runCatching {
            errorBody()?.string()?.let { raw ->
                val json = JsonParser.parseString(raw).asJsonObject
                json.stringOrNull("message")?.takeIf { it.isNotBlank() }
                    ?: json.stringOrNull("msg")?.takeIf { it.isNotBlank() }
            }
        }.getOrNull()
    return Result.failure(Exception(detail?.accountStatusWording() ?: "发送好友请求失败，请稍后重试"))
}
