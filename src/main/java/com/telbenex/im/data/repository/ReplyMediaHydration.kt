/*
 * Fills in media details on reply quotes from the original messages they point to. Extras and the
 * page are indexed by key with `associateBy`, which keeps the last entry, so a page message
 * replaces an extra that has the same key. Each reply that still needs hydration is matched to its
 * original through a key built from the reply's fields. The media types must agree. The merged
 * hint is then written into a copy of the message.
 */
package com.telbenex.im.data.repository

import com.google.gson.JsonObject
import com.telbenex.im.core.message.needsReplyMediaHydration
import com.telbenex.im.core.message.readReplyMedia
import com.telbenex.im.core.message.replyMedia
import com.telbenex.im.core.message.toJson
import com.telbenex.im.core.message.withFallback
import com.telbenex.im.core.network.longOrZero
import com.telbenex.im.core.network.stringOrNull
import com.telbenex.im.domain.model.Message
import com.telbenex.im.domain.model.MessageKey

internal fun hydrateReplyMedia(
    messages: List<Message>,
    extraOriginals: List<Message> = emptyList(),
): List<Message> {
    val originals = (extraOriginals + messages).associateBy(Message::key)
    return messages.map { m ->
        val reply: JsonObject = m.replyJson?.deepCopy() ?: return@map m
        if (!needsReplyMediaHydration(reply)) return@map m
        val targetId = runCatching { reply.stringOrNull("msgId", "msg_id") }.getOrNull() ?: return@map m
        val fromUid = reply.longOrZero("fromUid", "from_uid")
        val targetType = runCatching { reply.stringOrNull("type") }.getOrNull() ?: m.conversationType
        // A missing or zero convId falls back to the replying message's own conversation.
        val targetConvId = reply.longOrZero("convId").takeIf { it > 0L } ?: m.convId
        val target = originals[MessageKey(targetType, targetConvId, fromUid, targetId)] ?: return@map m
        // A reply without a type defaults to "text", which is not in the media set, so it is
        // returned unchanged.
        val msgType = runCatching { reply.stringOrNull("msg_type", "msgType") }.getOrNull() ?: "text"
        // Only media replies whose type still matches the original are hydrated
        if (msgType != target.msgType || msgType !in setOf("image", "sticker", "voice", "video", "file")) {
            return@map m
        }
        val hint = readReplyMedia(reply, msgType).withFallback(replyMedia(msgType, target.payload))
        reply.add("replyMedia", hint.toJson())
        // `replyTo` receives the whole edited reply serialized back to a JSON string.
        m.copy(replyTo = reply.toString())
    }
}
