/*
 * Joins type, conversation id, sender id and message id into a colon token and parses such tokens
 * back.
 */
package com.telbenex.im.domain.model

data class MessageKey(
    val type: String,
    val convId: Long,
    val fromUid: Long,
    val msgId: String,
) {
    val token: String get() = "$type:$convId:$fromUid:$msgId"

    companion object {
        fun parse(value: String): MessageKey? {
            // At most four parts; the message id keeps any further ':'
            val part = value.split(':', limit = 4)
            // For example, "GROUP:7:3:a:b" gives msgId "a:b", while "X:7:3:a" returns null.
            if (part.size != 4 || part[0] !in setOf("PRIVATE", "GROUP")) return null
            val convId = part[1].toLongOrNull() ?: return null
            val fromUid = part[2].toLongOrNull() ?: return null
            return MessageKey(part[0], convId, fromUid, part[3])
        }
    }
}
