/*
 * Decides which actions a message allows (edit, pin, forward), using its status, type and burn
 * settings in the payload.
 */
package com.telbenex.im.domain.model

import com.google.gson.JsonParser

/**
 * Excludes the owner's saved copies, which are sent to themselves and carry savedSource.
 */
fun Message.canEdit(uid: Long) = fromUid == uid && msgType == "text" && status in setOf("sent", "received", "read") && !hasBurnContent() && !(toUid == uid && payload.contains("\"savedSource\""))

fun Message.canPin() = msgType in setOf("text", "image", "video", "file", "voice", "audio", "sticker", "link") && status in setOf("sent", "received", "read") && !hasBurnContent()

fun Message.canForward() = msgType !in setOf("voice", "audio", "voice_call", "video_call", "call") && !localOnly() && !hasBurnContent()

fun Message.hasBurnContent(): Boolean = runCatching {
    val json = JsonParser.parseString(payload).asJsonObject
    // A non-zero value under either key counts. Unparseable JSON or a non-numeric value gives
    // false.
    listOf("burnSeconds", "burn_seconds").any { (json.get(it)?.asDouble ?: 0.0) != 0.0 }
}.getOrDefault(false)

fun Message.localOnly() = status !in setOf("sent", "received", "read") || msgType in setOf("system", "system_global", "voice_call", "video_call", "call") || fromUid <= 0

/**
 * content is read before text. A payload that does not parse is returned whole.
 */
fun Message.editText(): String = runCatching {
    JsonParser.parseString(payload).asJsonObject.run { get("content") ?: get("text") }?.asString.orEmpty()
}.getOrDefault(payload)
