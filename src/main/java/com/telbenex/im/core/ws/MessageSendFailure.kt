/*
 * Turns a server JSON payload into a typed send-failure record when it reports a failed message
 * send for a private or group conversation. Callers can then flag that one message.
 */
package com.telbenex.im.core.ws

import com.google.gson.JsonObject
import com.telbenex.im.core.network.longOrZero
import com.telbenex.im.core.network.stringOrNull

data class MessageSendFailure(
    val type: String,
    val convId: Long,
    val msgId: String,
    val reason: String,
)

fun JsonObject.messageSendFailure(): MessageSendFailure? {
    val isFailure = stringOrNull("code") == "MESSAGE_SEND_FAILED" || stringOrNull("error") == "MESSAGE_SEND_FAILED"
    val type = stringOrNull("conversationType").orEmpty()
    val convId = longOrZero("convId")
    val msgId = stringOrNull("msgId").orEmpty()
    /**
     * Any unmet check yields null. For example, a matching code with convId 0 is rejected.
     */
    if (!isFailure || type !in setOf("PRIVATE", "GROUP") || convId <= 0L || msgId.isBlank()) return null
    /**
     * A blank or absent message falls back to the fixed default reason.
     */
    return MessageSendFailure(
        type = type,
        convId = convId,
        msgId = msgId,
        reason = stringOrNull("message")?.takeIf { it.isNotBlank() } ?: "消息发送失败，请稍后重试",
    )
}
