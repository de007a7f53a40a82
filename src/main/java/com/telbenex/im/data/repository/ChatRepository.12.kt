package com.telbenex.im.data.repository

import androidx.room.withTransaction
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.telbenex.im.core.conversation.ConvIdUtil
import com.telbenex.im.core.di.AppContainer
import com.telbenex.im.core.network.longOrZero
import com.telbenex.im.core.network.stringOrNull
import com.telbenex.im.core.session.SessionManager
import com.telbenex.im.data.local.TelbenexDatabase
import com.telbenex.im.data.local.entity.MessageEntity
import com.telbenex.im.domain.model.Conversation

class ChatRepository(
    private val databaseProvider: () -> TelbenexDatabase,
    private val sessionManager: SessionManager,
    private val gson: Gson
) {
    suspend fun deleteConversationForEveryone(conversation: Conversation, requestId: String) {
        val account = chatAccount(sessionManager, databaseProvider)
        val convId = conversation.convId
        // Read before the remote call, so the local clear below uses the sequence that existed
        // when the request was made.
        val deletedWatermark = account.db.messageDao().latestLocalSequence(convId)
        account.check(sessionManager)
        // The remote clear runs before any local change; if it throws, local messages and tracked
        // mutations stay untouched.
        AppContainer.messageMutations.clearEveryone(convId, if (conversation.isGroup) "GROUP" else "PRIVATE", requestId)
        // Messages and tracked mutations are cleared in one transaction so neither is left behind
        // if the other fails.
        account.db.withTransaction {
            account.db.messageDao().clearConversationForEveryone(convId, deletedWatermark)
            account.db.messageMutationDao().clearTrackedForConversation(convId, deleted = true)
        }
    }

    suspend fun deleteConversations(convIds: List<Long>) {
        val account = chatAccount(sessionManager, databaseProvider)
        account.db.withTransaction {
            convIds.forEach { convId ->
                account.db.messageMutationDao().clearTrackedForConversation(convId, deleted = true)
                account.db.messageDao().deleteByConversation(convId)
                account.db.conversationDao().deleteById(convId)
            }
        }
    }

    suspend fun clearLocalChatData() {
        val db = databaseProvider()
        db.withTransaction {
            db.messageMutationDao().clearTrackedForConversation(0L, deleted = true)
            db.messageDao().clearAll()
            db.conversationDao().clearAll()
            db.syncDao().clearAll()
        }
    }

    private fun buildGroupSystemText(event: String, data: JsonObject?): String? {
        // Only GROUP_DISBAND produces text without data; every other event with null data yields
        // no system message.
        if (data == null && event != "GROUP_DISBAND") return null
        val operator = data?.stringOrNull("nickname").orEmpty().ifBlank { "有人" }
        return when (event) {
            "GROUP_CREATED" ->
                data?.stringOrNull("name")?.ifBlank { null }?.let { "创建群聊【$it】" } ?: "创建了群聊"
            "ADD_MEMBER" -> {
                "${data?.stringOrNull("inviterName").orEmpty().ifBlank { "有人" }} 邀请新成员加入群聊"
            }
            "MEMBER_QUIT" -> {
                "${data?.stringOrNull("nickname")?.ifBlank { null } ?: "有成员"} 退出了群聊"
            }
            "REMOVE_MEMBER" -> "有成员被移出群聊"
            "SET_ADMIN" -> "群管理员已更新"
            "REMOVE_ADMIN" -> "群管理员已更新"
            "TRANSFER_OWNER" -> "群主已转让"
            "GROUP_DISBAND" -> "群聊已解散"
            "NOTICE_UPDATE" -> {
                // A blank or missing notice drops the system message entirely rather than using a
                // fallback.
                data?.stringOrNull("notice")?.ifBlank { null }?.let { "$operator 更改群公告【$it】" } ?: return null
            }
            "NAME_UPDATE" -> {
                data?.stringOrNull("name")?.ifBlank { null }?.let { "$operator 更改群名为【$it】" } ?: return null
            }
            else -> null
        }
    }

    private suspend fun handleIncomingMessage(data: JsonObject, isGroup: Boolean): Boolean {
        val msgId = data.stringOrNull("msgId", "msg_id") ?: return false
        val convId = data.longOrZero("convId", "conv_id")
        if (convId <= 0L) return false
        val fromUid = data.longOrZero("fromUid", "from_uid")
        val toUid = data.longOrZero("toUid", "to_uid")
        var msgType = data.stringOrNull("msgType", "msg_type") ?: "text"
        var payload = data.get("payload")?.let {
            // String payloads are stored as-is; any other JSON is serialized so the payload column
            // always holds text.
            if (it.isJsonPrimitive && it.asJsonPrimitive.isString) it.asString else gson.toJson(it)
        }.orEmpty()
        // The normalizer may rewrite both the type and the payload; when it returns null, both
        // keep their received values.
        payload = normalizeCallPayload(msgType, payload)?.let {
            msgType = it.msgType
            it.payload
        } ?: payload
        val timestamp = data.longOrZero("timestamp").takeIf { it > 0L } ?: System.currentTimeMillis()
        val senderType = if (isGroup) "GROUP" else "PRIVATE"

        val existing = databaseProvider().messageDao().findExact(senderType, convId, fromUid, msgId)

        // Redeliveries without a reply field keep the reply already stored.
        val replyToPayload = data.get("replyTo")?.let { gson.toJson(it) }
            ?: data.get("reply_to")?.let { gson.toJson(it) }
            ?: existing?.replyTo
        val self = fromUid == sessionManager.uid
        // Deleted or system rows are never overwritten by an incoming copy.
        if (existing?.deleted == true || existing?.msgType == "system") return false
        val mergedLocalSeq = existing?.localSeq ?: 0L
        // An echo of our own image keeps its original timestamp so it does not move in the list.
        val mergedTimestamp = if (self && msgType == "image" && existing != null) {
            existing.timestamp
        } else {
            timestamp
        }
        // A read status is never downgraded by a redelivery.
        val mergedStatus = if (existing != null && existing.status == "read") {
            "read"
        } else if (self) {
            "sent"
        } else "received"
        val incoming = MessageEntity(
            localSeq = mergedLocalSeq, msgId = msgId,
            convId = convId, fromUid = fromUid, toUid = toUid,
            msgType = msgType, payload = payload, senderType = senderType,
            editRevision = 0, editedAt = 0L,
            timestamp = mergedTimestamp, status = mergedStatus,
            deleted = false, replyTo = replyToPayload
        )
        val payloadJson = jsonObject(payload)
        val candidate = incoming.copy(
            editRevision = maxOf(data.number("editRevision"), payloadJson.number("editRevision")).toInt(),
            editedAt = maxOf(data.number("editedAt"), payloadJson.number("editedAt"))
        )
        val safeEntity = MessageMutationMerge.apply(databaseProvider(), candidate)
        // A tracked mutation may mark the message deleted; it is then neither stored nor shown in
        // the conversation.
        if (safeEntity.deleted) return false
        databaseProvider().messageDao().upsert(safeEntity)

        val targetId = if (isGroup) {
            ConvIdUtil.groupIdFromConvId(convId)
        } else {
            if (self) toUid else fromUid
        }
        val name = if (isGroup) {
            groupDisplayName(targetId)
        } else {
            privateDisplayName(targetId, true)
        }
        val convType = if (isGroup) 2 else 1
        // Unread counts only on the first delivery of another user's message, so redeliveries
        // don't double-count.
        val incrementUnread = !self && existing == null
        upsertConversationFromMessage(safeEntity, name, convType, incrementUnread)
        // True only when the message was not stored before.
        return existing == null
    }

}
