/*
 * Turns a failed pin request into a message for the user. A PinStateSyncException gets its own
 * text at once. For any other error, the function first derives a status and an optional backend
 * message. It then picks the text by exception type first and by status second.
 */
package com.telbenex.im.feature.chat

import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.telbenex.im.core.network.ChatFeatureException
import com.telbenex.im.data.repository.PinStateSyncException
import com.telbenex.im.ui.feedback.UserMessageText
import java.io.IOException
import java.net.SocketTimeoutException
import retrofit2.HttpException

fun pinFailureMessage(error: Exception): String = when {
    error is PinStateSyncException -> "服务器已完成置顶，本地同步失败，请刷新置顶列表确认"
    else -> {
        val featureError = error as? ChatFeatureException
        // A ChatFeatureException's code wins, an HttpException supplies its response code, and any
        // other error leaves status null.
        val status = featureError?.code ?: (error as? HttpException)?.code()
        val backendMessage = if (error is HttpException) {
            runCatching {
                // Only a single read of up to 4096 chars from the error body is parsed
                val raw = error.response()?.errorBody()?.charStream()?.use { reader ->
                    val buffer = CharArray(4096)
                    // One read may return fewer characters than the body holds. Any JSON failure
                    // inside runCatching leaves backendMessage null.
                    val read = reader.read(buffer)
                    if (read > 0) String(buffer, 0, read) else ""
                }
                raw?.let { JsonParser.parseString(it).asJsonObject.get("message")?.takeIf(JsonElement::isJsonPrimitive)?.asString }
            }.getOrNull()
        } else {
            featureError?.message
        }
        when {
            // This branch must come before the IOException branch, since SocketTimeoutException is
            // an IOException.
            error is SocketTimeoutException -> "置顶请求超时，可能已提交，请刷新置顶列表确认"
            error is IOException -> "置顶请求未完成，请检查网络后重试"
            status == 401 -> "登录已失效，请重新登录后置顶"
            status == 403 -> UserMessageText.normalize(backendMessage, "没有置顶这条消息的权限")
            status == 404 -> "服务器未找到对应消息或该消息已失效（404），请刷新聊天后重试"
            status == 400 -> UserMessageText.normalize(backendMessage, "此消息不支持置顶或消息参数无效")
            status == 409 -> UserMessageText.normalize(backendMessage, "消息状态已变化，请刷新后重试")
            // For example, 503 lands here, while 418 falls to the next branch, which uses the
            // backend text.
            status != null && status >= 500 -> "置顶服务暂时不可用（$status），请稍后重试"
            status != null -> UserMessageText.normalize(backendMessage, "置顶失败（$status），请重试")
            else -> "置顶未完成，请刷新后重试"
        }
    }
}
