/*
 * Builds a ReplyMedia snapshot from a message's JSON for reply previews. replyMedia parses one
 * payload string and picks a preview URL by a per-type key list. It also reads duration, name and
 * size from that payload. readReplyMedia merges several parses of the same message through
 * withFallback. needsReplyMediaHydration uses that merged snapshot to report whether the field a
 * message type relies on is still empty.
 */
@file:JvmName("ReplyMediaKt")

package com.telbenex.im.core.message

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.URI

/**
 * Keys are tried in order, and non-string values such as numbers are skipped; "" when no key has
 * non-blank text.
 */
private fun firstString(obj: JsonObject, vararg keys: String): String {
    return keys
        .firstNotNullOfOrNull { key ->
            obj.get(key)
                ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }
                ?.asString
                ?.trim()
                ?.takeIf { it.isNotBlank() }
        }
        ?: ""
}

private fun numberField(obj: JsonObject, key: String): Long {
    // A value that cannot convert, such as an object, gives 0; negatives clamp, so -5 becomes 0.
    return runCatching { obj.get(key)?.asLong?.coerceAtLeast(0L) }
        .getOrNull()
        ?: 0L
}

// Accepts server-relative paths or absolute http(s) URLs that have a host.
private fun isReplyPreviewUrl(url: String): Boolean {
    if (url.startsWith("/uploads/") || url.startsWith("/api/")) return true

    // A malformed URI throws and counts as false; "img.png" has no scheme, so it fails too.
    return runCatching {
        val uri = URI(url)
        uri.scheme in setOf("http", "https") && !uri.host.isNullOrBlank()
    }.getOrDefault(false)
}

internal fun replyMedia(msgType: String, payload: String): ReplyMedia {
    val parsed = runCatching { JsonParser.parseString(payload) }
        .getOrNull()
    // A non-object payload is wrapped as a content key, so a bare URL can still match images and
    // stickers; the video list has no content key.
    val data = parsed?.takeIf { it.isJsonObject }?.asJsonObject
        ?: JsonObject().apply {
            addProperty(
                "content",
                if (parsed?.isJsonPrimitive == true && parsed.asJsonPrimitive.isString) {
                    parsed.asString
                } else {
                    payload.trim()
                },
            )
        }
    // List order is priority: an image with both thumbnail and url uses thumbnail. Other types get
    // no preview.
    val candidates = when (msgType) {
        "image", "sticker" -> listOf(
            "previewUrl",
            "thumbnail",
            "thumb",
            "cover",
            "coverUrl",
            "content",
            "url",
            "src",
            "fileUrl",
            "file_url",
            "mediaUrl",
            "media_url",
            "downloadUrl",
            "download_url",
            "originalUrl",
            "original_url",
            "file",
            "path",
        )
        "video" -> listOf(
            "previewUrl",
            "cover",
            "coverUrl",
            "cover_url",
            "thumb",
            "thumbnail",
            "thumbnailUrl",
            "thumbnail_url",
        )
        else -> emptyList()
    }
    return ReplyMedia(
        previewUrl = candidates.firstNotNullOfOrNull { key ->
            firstString(data, key).takeIf(::isReplyPreviewUrl)
        }
            ?: "",
        duration = numberField(data, "duration"),
        name = firstString(data, "name", "fileName"),
        size = numberField(data, "size"),
    )
}

/**
 * The receiver wins field by field; other fills only blank strings or values of zero and below.
 */
internal fun ReplyMedia.withFallback(other: ReplyMedia): ReplyMedia = ReplyMedia(
    previewUrl = previewUrl.ifBlank { other.previewUrl },
    duration = duration.takeIf { it > 0L } ?: other.duration,
    name = name.ifBlank { other.name },
    size = size.takeIf { it > 0L } ?: other.size,
)

internal fun ReplyMedia.toJson(): JsonObject = JsonObject().apply {
    addProperty("previewUrl", previewUrl)
    addProperty("duration", duration)
    addProperty("name", name)
    addProperty("size", size)
}

internal fun readReplyMedia(data: JsonObject, msgType: String): ReplyMedia {
    val saved = data.get("replyMedia")?.takeIf { it.isJsonObject }?.asJsonObject
    // A string payload is used as is, an object or array is serialized, and a missing or null
    // payload falls back to the whole data.
    val payload = data.get("payload")?.let { element ->
        if (element.isJsonNull) null
        else if (element.isJsonPrimitive && element.asJsonPrimitive.isString) element.asString
        else element.toString()
    } ?: data.toString()
    // Priority runs saved replyMedia, then payload, then whole data; a blank saved name with
    // payload name a.pdf gives a.pdf.
    return replyMedia(msgType, payload)
        .withFallback(replyMedia(msgType, data.toString()))
        .let { fallback -> saved?.let { replyMedia(msgType, it.toString()).withFallback(fallback) } ?: fallback }
}

internal fun needsReplyMediaHydration(data: JsonObject): Boolean {
    val msgType = listOf("msg_type", "msgType")
        .firstNotNullOfOrNull { key -> data.get(key)?.takeIf { it.isJsonPrimitive }?.asString?.takeIf { it.isNotBlank() } }
        .orEmpty()
    val snapshot = readReplyMedia(data, msgType)
    // Each type checks only the field it relies on; unknown or blank types never need hydration.
    return when (msgType) {
        "image", "sticker", "video" -> snapshot.previewUrl.isBlank()
        "file" -> snapshot.name.isBlank()
        "voice" -> snapshot.duration <= 0L
        else -> false
    }
}
