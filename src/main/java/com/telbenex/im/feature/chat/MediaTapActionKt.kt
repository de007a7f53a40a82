/*
 * Picks the tap action for a message's media from its sender, status and JSON payload flags.
 */
@file:JvmName("MediaTapActionKt")

package com.telbenex.im.feature.chat

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.telbenex.im.domain.model.Message

internal fun Message.outgoingMediaTapAction(myUid: Long): MediaTapAction {
    // An unparseable or non-object payload gives null, so flag then reads false, as it does for
    // missing or non-boolean keys.
    val payloadObject = runCatching { JsonParser.parseString(payload).asJsonObject }.getOrNull()
    fun flag(key: String): Boolean = runCatching { payloadObject?.get(key)?.asBoolean ?: false }.getOrDefault(false)
    return when {
        fromUid != myUid -> MediaTapAction.Preview
        status == "uploading" || flag("uploading") -> MediaTapAction.Ignore
        status == "failed" || flag("uploadFailed") || flag("failed") -> MediaTapAction.Retry
        else -> MediaTapAction.Preview
    }
}
