/*
 * Turns a chat Message's stored payload into what the chat screen shows: a one-line text, a media
 * URL or image source, file metadata and quoted-reply previews. Text comes from
 * readableTextFromJson, which walks nested JSON objects and JSON-encoded strings and shows call
 * payloads as a call label. Media lookups read the payload as a JSON object through payloadObject
 * and try several key spellings in a fixed order. Reply previews read replyJson, accepting both
 * snake_case and camelCase keys.
 */
package com.telbenex.im.feature.chat

import android.content.Context
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.telbenex.im.core.config.ServerConfig
import com.telbenex.im.core.message.SystemMessageFormatter
import com.telbenex.im.core.message.readReplyMedia
import com.telbenex.im.core.message.replyMedia
import com.telbenex.im.domain.model.Message
import com.telbenex.im.domain.model.MessageKey
import java.io.File

/**
 * Types without readable content map to a bracketed placeholder label. For video_call, a
 * voice-call label coming from the payload is dropped, so a video call never shows the voice
 * label.
 */
internal fun Message.displayText(): String = when (msgType) {
    "text" -> contentText().ifBlank { payload }
    "image" -> "[图片]"
    "video" -> fileName().ifBlank { "[视频]" }
    "voice" -> "[语音]"
    "voice_call" -> contentText().ifBlank { "[语音通话]" }
    "video_call" -> contentText().takeUnless { it == "[语音通话]" }.orEmpty().ifBlank { "[视频通话]" }
    "sticker" -> "[表情]"
    "file" -> fileName().ifBlank { "[文件]" }
    "system", "system_global" -> SystemMessageFormatter.displayText(payload)
    else -> payload
}

internal fun Message.contentText(): String {
    // A blank payload gives an empty string, so callers can chain ifBlank fallbacks.
    if (payload.isBlank()) return ""
    val element = payloadJson
    if (element != null) {
        return readableTextFromJson(element).ifBlank { payload }
    }
    return payload
}

internal fun readableMessageText(payload: String): String {
    if (payload.isBlank()) return ""
    // If the payload does not parse, the raw payload is returned unchanged instead of an empty
    // string.
    val element = runCatching { JsonParser.parseString(payload) }.getOrNull() ?: return payload
    return readableTextFromJson(element).ifBlank { payload }
}

// Unwraps nested JSON (objects or JSON-encoded strings) up to a limited depth.
private fun readableTextFromJson(value: JsonElement, depth: Int = 0): String {
    // The top level is depth 0, so at most four nested levels are unwrapped; anything deeper
    // yields "" and callers fall back to the raw payload.
    if (depth > 3) return ""
    if (value.isJsonObject) {
        val obj = value.asJsonObject
        if (looksLikeCallPayload(obj)) return callPayloadLabel(obj)
        val readableKeys = listOf("content", "text", "message", "body", "title", "data", "payload", "extra")
        // Only the first key that is present is used, even if its value is empty. For example,
        // {"content":"","text":"hi"} yields "" and not "hi".
        val field = readableKeys.firstNotNullOfOrNull { key -> obj.get(key) } ?: return ""
        return readableTextFromJson(field, depth + 1)
    }
    if (value.isJsonPrimitive && value.asJsonPrimitive.isString) {
        val text = value.asString.trim()
        if (text.isBlank()) return ""
        // Only strings that are bracketed like a JSON object or array are reparsed. If the parsed
        // result is blank, the trimmed string itself is kept.
        if ((text.startsWith("{") && text.endsWith("}")) || (text.startsWith("[") && text.endsWith("]"))) {
            val nested = runCatching { JsonParser.parseString(text) }.getOrNull()
            if (nested != null) return readableTextFromJson(nested, depth + 1).ifBlank { text }
        }
        return text
    }
    // Numbers, booleans, arrays and JSON null are shown in their JSON text form.
    return value.toString()
}

private fun callType(obj: JsonObject): String =
    (stringValue(obj, "type") ?: stringValue(obj, "msgType") ?: stringValue(obj, "msg_type").orEmpty()).uppercase()

private fun looksLikeCallPayload(obj: JsonObject): Boolean {
    val type = callType(obj)
    if (type.startsWith("CALL_")) return true
    if (type.contains("VOICE_CALL") || type.contains("VIDEO_CALL")) return true
    // With no call-like type, the object still counts as a call when it has callId plus at least
    // one of channelId, fromUid or toUid.
    return obj.has("callId") && (obj.has("channelId") || obj.has("fromUid") || obj.has("toUid"))
}

/**
 * For example, type "video_call" becomes "VIDEO_CALL" and gets the video label; every other call
 * type gets the voice label.
 */
private fun callPayloadLabel(obj: JsonObject): String = if (callType(obj).contains("VIDEO")) "[视频通话]" else "[语音通话]"

internal fun Message.mediaUrl(): String {
    // A payload that is not a JSON object is returned as-is and treated as the URL.
    val obj = payloadObject() ?: return payload
    val keys = listOf("content", "url", "file", "src", "path", "fileUrl", "file_url", "mediaUrl", "media_url", "downloadUrl", "download_url", "originalUrl", "original_url")
        .let { base -> if (msgType == "video") base + listOf("video", "videoUrl", "video_url") else base }
    val raw = keys.firstNotNullOfOrNull { key ->
        obj.get(key)
            ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }
            ?.asString
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
    }.orEmpty()
    // If ServerConfig.mediaUrl returns null, the trimmed raw value is kept; when no key matched,
    // the result is "".
    return ServerConfig.mediaUrl(raw) ?: raw
}

internal fun Message.imageModel(context: Context): Any? {
    val obj = payloadObject()
    // A local file found through localPath, or else local_path, returns early and takes precedence
    // over any remote source.
    localChatImageFile(context, obj?.let { stringValue(it, "localPath") } ?: obj?.let { stringValue(it, "local_path") })?.let { return it }
    val url = mediaUrl()
    if (url.isBlank()) return null
    // The result is either a File or a URL String, which is why the return type is Any?.
    return cachedChatImageFile(context, url) ?: url
}

internal fun Message.localImageFile(context: Context): File? {
    val obj = payloadObject() ?: return null
    return localChatImageFile(context, stringValue(obj, "localPath") ?: stringValue(obj, "local_path"))
}

internal fun Message.fileName(): String = payloadObject()?.let { stringValue(it, "name") }.orEmpty()

/**
 * A missing or non-numeric size gives 0.
 */
internal fun Message.fileSize(): Long = payloadObject()?.let { longValue(it, "size") } ?: 0L

/**
 * The duration is read as a Long and truncated by toInt; a missing value gives 0.
 */
internal fun Message.voiceDurationSeconds(): Int = (payloadObject()?.let { longValue(it, "duration") } ?: 0L).toInt()

internal fun Message.replyPreview(): ReplyPreview? {
    val obj = replyJson ?: return null
    val replyType = stringValue(obj, "msg_type") ?: stringValue(obj, "msgType") ?: "text"
    // When only payload is present, it is parsed as a nested JSON object. A parse failure, or a
    // value that is not an object, leaves the text empty.
    val rawText = stringValue(obj, "content")
        ?: stringValue(obj, "text")
        ?: stringValue(obj, "name")
        ?: stringValue(obj, "payload")?.let { raw ->
            runCatching {
                val nested = JsonParser.parseString(raw).asJsonObject
                stringValue(nested, "content") ?: stringValue(nested, "name")
            }.getOrNull()
        }
        .orEmpty()
    // Image and video text that looks like a server path is replaced by the type label, so URLs
    // never appear as preview text.
    val text = when (replyType) {
        "text" -> rawText
        "image" -> if (looksLikeMediaPath(rawText)) displayReplyType(replyType) else rawText
        "video" -> if (rawText.isBlank() || looksLikeMediaPath(rawText)) displayReplyType(replyType) else rawText
        "file" -> rawText.ifBlank { displayReplyType(replyType) }
        "voice", "sticker" -> displayReplyType(replyType)
        "system", "system_global" -> SystemMessageFormatter.displayText(rawText)
        else -> rawText.ifBlank { displayReplyType(replyType) }
    }
    val rawMsgId = stringValue(obj, "msg_id") ?: stringValue(obj, "msgId").orEmpty()
    val rawFromUid = longValue(obj, "from_uid") ?: longValue(obj, "fromUid") ?: 0L
    // The id becomes a MessageKey token, scoped to this message's conversation, only when both the
    // sender uid is positive and the raw id is non-blank. Otherwise the raw id, possibly empty, is
    // used.
    val msgId = if (rawFromUid > 0L && rawMsgId.isNotBlank()) MessageKey(conversationType, convId, rawFromUid, rawMsgId).token else rawMsgId
    return ReplyPreview(
        msgId = msgId,
        fromUid = longValue(obj, "from_uid") ?: longValue(obj, "fromUid") ?: 0L,
        msgType = replyType,
        content = text,
        media = readReplyMedia(obj, replyType),
        senderName = stringValue(obj, "from_name")?.takeIf { it.isNotBlank() }
            ?: stringValue(obj, "fromName").orEmpty()
    )
}

private fun Message.payloadObject(): JsonObject? {
    val element = payloadJson ?: return null
    return if (element.isJsonObject) element.asJsonObject else null
}

private fun displayReplyType(type: String): String = when (type) {
    "image" -> "[图片]"
    "video" -> "[视频]"
    "voice" -> "[语音]"
    "file" -> "[文件]"
    "sticker" -> "[表情]"
    else -> ""
}

private fun stringValue(obj: JsonObject, name: String): String? {
    val element = obj.get(name) ?: return null
    // Non-string values return their JSON text, so a number 5 gives "5" and an explicit JSON null
    // gives "null" instead of null.
    return if (element.isJsonPrimitive && element.asJsonPrimitive.isString) element.asString else element.toString()
}

private fun longValue(obj: JsonObject, name: String): Long? {
    val element = obj.get(name) ?: return null
    // A string that asLong can parse is accepted; values it cannot convert yield null.
    return runCatching { element.asLong }.getOrNull()
}

private fun looksLikeMediaPath(value: String): Boolean {
    val lower = value.lowercase()
    return lower.startsWith("http://") || lower.startsWith("https://") || lower.startsWith("/api/") || lower.startsWith("/uploads/") || lower.contains("/upload")
}

internal fun Message.composerReplyPreview(senderName: String = ""): ReplyPreview {
    // Builds a preview of this message itself, for the composer, using its own key token and
    // displayText.
    return ReplyPreview(key.token, fromUid, msgType, displayText(), replyMedia(msgType, payload), senderName)
}
