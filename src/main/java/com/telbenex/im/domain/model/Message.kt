/*
 * Holds one chat message and derives an identity key and lazily parsed JSON views of its payload
 * and reply field from the stored strings.
 */
package com.telbenex.im.domain.model

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

data class Message(
    val localSeq: Long = 0,
    val msgId: String,
    val convId: Long,
    val fromUid: Long,
    val toUid: Long,
    val msgType: String,
    val payload: String,
    val timestamp: Long,
    val status: String,
    val replyTo: String? = null,
    // Conversation ids below 100000000 are treated as groups
    val conversationType: String = if (convId < 100000000L) "GROUP" else "PRIVATE",
    val editRevision: Int = 0,
    val editedAt: Long = 0L
) {
    /**
     * Rebuilt on each read, so equal fields give equal keys; for example, convId 42 defaults to
     * GROUP, giving the token GROUP:42:fromUid:msgId.
     */
    val key: MessageKey
        get() = MessageKey(conversationType, convId, fromUid, msgId)

    val identity: String
        get() = key.token

    internal val payloadJson: JsonElement? by lazy(LazyThreadSafetyMode.PUBLICATION) {
        // Parsed at most once per published value, though racing threads may each parse; a
        // malformed payload yields null instead of throwing.
        runCatching { JsonParser.parseString(payload) }.getOrNull()
    }

    // replyTo may hold the JSON object directly or as a JSON-encoded string
    internal val replyJson: JsonObject? by lazy(LazyThreadSafetyMode.PUBLICATION) {
        replyTo?.let { raw ->
            runCatching {
                val element = JsonParser.parseString(raw)
                if (element.isJsonPrimitive && element.asJsonPrimitive.isString) {
                    // A second parse unwraps the string-encoded form; a non-object at either stage
                    // throws, which becomes null.
                    JsonParser.parseString(element.asString).asJsonObject
                } else {
                    element.asJsonObject
                }
            }.getOrNull()
        }
    }
}
