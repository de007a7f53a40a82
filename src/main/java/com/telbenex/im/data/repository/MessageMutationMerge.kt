/*
 * Applies stored edit and delete mutations to message rows and keeps reply quotes and conversation
 * previews consistent with them. apply looks up the mutation by the message's key token and any
 * stored row with the same type, conversation, sender and message id. It keeps whichever copy has
 * the higher edit revision, runs merge, then rewrites the reply quote through resolveReply.
 * references reruns resolveReply over a conversation's replies, and preview rebuilds the
 * conversation's last-message fields from its newest row.
 */
package com.telbenex.im.data.repository

import com.google.gson.JsonArray
import com.telbenex.im.core.network.longOrZero
import com.telbenex.im.core.network.stringOrNull
import com.telbenex.im.data.local.TelbenexDatabase
import com.telbenex.im.data.local.entity.MessageEntity
import com.telbenex.im.data.local.entity.MessageMutationEntity
import com.telbenex.im.domain.model.MessageKey

object MessageMutationMerge {
    /**
     * A delete wins whatever the revision; an edit applies only when its revision is strictly
     * greater, so revision 3 over a stored 2 applies while 2 over 2 returns the message unchanged.
     */
    fun merge(message: MessageEntity, mutation: MessageMutationEntity?): MessageEntity {
        if (mutation == null) return message
        if (mutation.deleted) {
            return message.copy(deleted = true)
        }
        if (mutation.revision <= message.editRevision) return message
        val patch = jsonObject(mutation.patch)
        val payload = jsonObject(message.payload).apply {
            addProperty("content", patch.text("content"))
            // "text" is overwritten only when the payload already has it, so payloads without that
            // key don't gain one.
            if (has("text")) addProperty("text", patch.text("content"))
            // Every mention key spelling is stripped so that only the patch's "mentions" array, or
            // an empty one, remains.
            remove("atUsers"); remove("at_users"); remove("mentionUsers"); remove("mention_users")
            remove("atUserIds"); remove("atAll"); remove("at_all"); remove("atList"); remove("at_list")
            remove("atUids"); remove("at_uids"); remove("mentionIds"); remove("at")
            add("mentions", patch.get("mentions") ?: JsonArray())
            addProperty("editRevision", mutation.revision)
            addProperty("editedAt", mutation.editedAt)
        }.toString()
        return message.copy(
            payload = payload,
            editRevision = mutation.revision,
            editedAt = mutation.editedAt
        )
    }

    suspend fun apply(db: TelbenexDatabase, message: MessageEntity): MessageEntity {
        val mutation = db.featureDao().mutation(message.key.token)
        val existing = db.messageDao().findExact(
            message.conversationType,
            message.convId,
            message.fromUid,
            message.msgId
        )
        // A stored copy with a newer edit wins over the incoming payload.
        val snapshotGuarded = if (existing != null && existing.editRevision > message.editRevision) {
            message.copy(
                localSeq = existing.localSeq,
                payload = existing.payload,
                editRevision = existing.editRevision,
                editedAt = existing.editedAt,
                deleted = existing.deleted || message.deleted
            )
        } else {
            // The stored localSeq is kept when a stored row exists, and deletion is sticky: if
            // either copy is deleted, the result stays deleted.
            message.copy(
                localSeq = existing?.localSeq ?: message.localSeq,
                deleted = existing?.deleted == true || message.deleted
            )
        }
        // Merging after the guard means a mutation must exceed the guarded revision, not just the
        // incoming one.
        val merged = merge(snapshotGuarded, mutation)
        return merged.copy(replyTo = resolveReply(db, merged.replyTo, merged.conversationType, merged.convId))
    }

    private suspend fun resolveReply(db: TelbenexDatabase, raw: String?, type: String, conv: Long): String? {
        // The quote is returned untouched when it is blank, lacks a msgId or has a non-positive
        // sender uid.
        if (raw.isNullOrBlank()) return raw
        val obj = jsonObject(raw)
        val uid = obj.longOrZero("fromUid", "from_uid")
        val msgId = obj.stringOrNull("msgId", "msg_id") ?: return raw
        if (uid <= 0) return raw
        val key = MessageKey(
            type = obj.text("type").ifBlank { type },
            convId = obj.number("convId").takeIf { it > 0 } ?: conv,
            fromUid = uid,
            msgId = msgId
        )
        val mutation = db.featureDao().mutation(key.token) ?: return raw
        // A deleted target loses its media and payload and becomes a fixed text placeholder, with
        // the type set under both key spellings.
        if (mutation.deleted) {
            obj.remove("replyMedia"); obj.remove("payload")
            obj.addProperty("content", "\u6d88\u606f\u5df2\u5220\u9664")
            obj.addProperty("msgType", "text")
            obj.addProperty("msg_type", "text")
        } else if (mutation.revision > 0) {
            obj.addProperty("content", jsonObject(mutation.patch).text("content"))
        }
        return obj.toString()
    }

    suspend fun references(db: TelbenexDatabase, conv: Long) {
        db.messageDao().replies(conv).forEach { message ->
            val resolved = resolveReply(db, message.replyTo, message.conversationType, message.convId)
            // Rows are written only when the quote actually changed and is non-null.
            if (resolved != message.replyTo && resolved != null) {
                db.messageDao().updateReply(message.localSeq, resolved)
            }
        }
    }

    suspend fun preview(db: TelbenexDatabase, convId: Long, uid: Long, recount: Boolean = false) {
        val conversation = db.conversationDao().findById(convId) ?: return
        val latest = db.messageDao().listByConversationDesc(convId, limit = 1).firstOrNull()
        // With recount set, unread is recomputed from the message ids still unread for uid;
        // otherwise the stored count is kept.
        val unread = if (recount) db.messageDao().findUnreadMsgIds(convId, uid).size else conversation.unread
        // An empty conversation gets an empty last message, type "text" and a zero timestamp.
        db.conversationDao().upsert(conversation.copy(
            lastMsg = latest?.payload.orEmpty(),
            lastMsgType = latest?.msgType ?: "text",
            lastMsgStatus = latest?.status,
            lastFromUid = latest?.fromUid,
            lastMsgAt = latest?.timestamp ?: 0L,
            unread = unread
        ))
    }
}
