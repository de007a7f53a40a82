/*
 * Builds a MessageEntity for a given conversation from one raw server message object. Most fields
 * are read under either of two key spellings, and edit data is merged from the raw object and its
 * parsed payload.
 */
package com.telbenex.im.data.repository

import com.google.gson.JsonObject
import com.telbenex.im.core.network.longOrZero
import com.telbenex.im.core.network.stringOrNull
import com.telbenex.im.data.local.entity.MessageEntity

fun archived(
    raw: JsonObject,
    type: String,
    conv: Long,
): MessageEntity {
    // A string payload is kept as is and any other JSON is kept as its JSON text, so a missing
    // payload becomes an empty string.
    val payload = raw.get("payload")?.let {
        if (it.isJsonPrimitive && it.asJsonPrimitive.isString) it.asString else it.toString()
    }.orEmpty()
    val body = jsonObject(payload)
    // The larger of the two values wins, so raw revision 2 and payload revision 3 give 3.
    val revision = maxOf(raw.number("editRevision"), body.number("editRevision")).toInt()
    val editedAt = maxOf(raw.number("editedAt"), body.number("editedAt"))
    return MessageEntity(
        msgId = raw.stringOrNull("msgId", "msg_id").orEmpty(),
        convId = conv,
        fromUid = raw.longOrZero("fromUid", "from_uid"),
        toUid = raw.longOrZero("toUid", "to_uid"),
        msgType = raw.stringOrNull("msgType", "msg_type") ?: "text",
        payload = payload,
        conversationType = type,
        editRevision = revision,
        editedAt = editedAt,
        timestamp = raw.longOrZero("timestamp", "sendTime"),
        status = "read",
        replyTo = raw.get("replyTo")?.takeUnless { it.isJsonNull }?.toString(),
    )
}
