package com.telbenex.im.data.repository

import com.google.gson.JsonParser
import com.telbenex.im.core.message.SystemMessageFormatter
import com.telbenex.im.core.network.stringOrNull

/**
 * The one-line preview of a conversation's last message, from its type and raw payload; the same
 * labels the chat room shows (Message.displayText).
 */
fun displayLastMessage(type: String, payload: String): String {
    // A payload that is not a JSON object is its own text.
    val content = runCatching {
        val json = JsonParser.parseString(payload)
        if (json.isJsonObject) json.asJsonObject.stringOrNull("content", "text").orEmpty() else payload
    }.getOrDefault(payload).trim()
    val name = runCatching { JsonParser.parseString(payload).asJsonObject.stringOrNull("name", "fileName") }
        .getOrNull().orEmpty()
    return when (type) {
        "text" -> content.ifBlank { payload }
        "image" -> "[图片]"
        "video" -> "[视频]"
        "voice" -> "[语音]"
        "voice_call" -> content.ifBlank { "[语音通话]" }
        "video_call" -> content.ifBlank { "[视频通话]" }
        "sticker" -> "[表情]"
        "file" -> if (name.isBlank()) "[文件]" else "[文件] $name"
        "system", "system_global" -> SystemMessageFormatter.displayText(payload)
        else -> content.ifBlank { payload }
    }
}
