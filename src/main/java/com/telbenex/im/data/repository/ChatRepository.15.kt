package com.telbenex.im.data.repository

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.telbenex.im.core.conversation.ConvIdUtil
import com.telbenex.im.core.session.SessionManager
import com.telbenex.im.data.local.TelbenexDatabase
import com.telbenex.im.data.local.entity.MessageEntity
import com.telbenex.im.domain.model.Message

// Group display-name lookup, conversation name resolution, forward metadata merging, and small
// value types for mentions, paged message windows, call payloads, notification labels and search paging.
class ChatRepository(
    private val databaseProvider: () -> TelbenexDatabase,
    private val sessionManager: SessionManager,
    private val gson: Gson
) {
    private suspend fun groupDisplayName(groupId: Long): String {
        val dao = databaseProvider().groupDao()
        val group = dao.findGroup(groupId)
        // Both a missing group and a blank name give an empty string.
        return group?.name?.takeIf { it.isNotBlank() } ?: ""
    }

    // A blank or placeholder-looking name is replaced by the target name when one is known.
    private fun resolvedConversationName(
        oldName: String?,
        targetName: String,
        convType: Int,
        message: MessageEntity
    ): String {
        val current = oldName.orEmpty()
        // A name counts as a placeholder when it is blank or starts with the generated prefix for
        // its conversation type. Type 2 is checked for the group prefix, every other type for the
        // user prefix.
        val fallbackName = current.isBlank() ||
            if (convType == 2) current.startsWith("群聊 ") else current.startsWith("用户")
        if (targetName.isNotBlank() && fallbackName) return targetName
        if (current.isNotBlank()) return current

        // The other party's id: for a group it comes from the conversation id; for a direct chat
        // it is toUid when the current user sent the message, otherwise fromUid.
        val targetId = if (convType == 2) {
            ConvIdUtil.groupIdFromConvId(message.convId)
        } else if (message.fromUid == sessionManager.uid) {
            message.toUid
        } else {
            message.fromUid
        }
        return if (convType == 2) "群聊" else "【访客】用户$targetId"
    }

    // Leaves the payload unchanged when it is not a JSON object or cannot be parsed.
    private fun withForwardMetadata(payload: String, original: Message): String {
        return runCatching {
            val element = JsonParser.parseString(payload)
            if (!element.isJsonObject) return payload
            val forward = JsonObject().apply {
                addProperty("fromUid", original.fromUid)
                addProperty("fromMsgId", original.msgId)
                addProperty("fromConvId", original.convId)
                // This is the time of forwarding, not the original send time.
                addProperty("at", System.currentTimeMillis())
            }
            // JsonObject.add replaces any existing "forward" entry, so forwarding an already
            // forwarded message keeps only the latest source.
            gson.toJson(element.asJsonObject.apply { add("forward", forward) })
        }.getOrDefault(payload)
    }

    data class SearchPage(
        val messages: List<Message>,
        val next: SearchCursor?
    )

    data class SearchCursor(
        val timestamp: Long,
        val localSeq: Long
    )

    data class MessageWindow(
        val messages: List<Message>,
        val hasMore: Boolean,
        val limit: Int
    )

    private data class NormalizedCallPayload(
        val msgType: String,
        val payload: String
    )

    data class NotificationNames(
        val chatTitle: String,
        val senderName: String
    )

    data class MentionUser(
        val uid: Long,
        val name: String
    )
}
