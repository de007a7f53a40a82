/*
 * Marks a still-sending outgoing message as failed and adds a system notice about it, all in one
 * Room transaction. The notice text comes from the failure reason and the recipient's account
 * state, looked up only for PRIVATE chats. The conversation preview then moves to the notice
 * unless a newer message already holds it. Returns true only when the failure was recorded.
 */
package com.telbenex.im.data.repository

import androidx.room.withTransaction
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.telbenex.im.data.local.TelbenexDatabase
import com.telbenex.im.data.local.entity.MessageEntity
import com.telbenex.im.domain.model.sendFailureNotice

internal suspend fun TelbenexDatabase.recordOutgoingFailure(
    owner: Long,
    type: String,
    conv: Long,
    id: String,
    reason: String,
): Boolean = withTransaction {
    // Bad owner or conversation ids, a blank message id or any type other than PRIVATE or GROUP
    // return false before any read.
    if (owner <= 0L || conv <= 0L || id.isBlank() || type !in setOf("PRIVATE", "GROUP")) return@withTransaction false
    val message = messageDao().findExact(type, conv, owner, id) ?: return@withTransaction false
    // Only a live message still in "sending" can fail, so a repeated call for the same id returns
    // false.
    if (message.deleted || message.status != "sending") return@withTransaction false
    val directAccount = if (type == "PRIVATE") friendDao().findById(owner, message.toUid) else null
    val groupAccount = if (type == "PRIVATE") groupDao().knownMemberAccount(message.toUid) else null
    val accountState = JsonObject().memberAccountState(
        groupAccount?.let { MemberAccountState(it.userStatus, it.userDeleted) },
        directAccount?.let { MemberAccountState(it.userStatus, it.userDeleted) },
    )
    val notice = sendFailureNotice(reason, accountState.status, accountState.deleted)
    val updated = messageDao().failOutgoing(type, conv, owner, id)
    // If no row changed, no notice is written.
    if (updated == 0) return@withTransaction false
    // The id is fixed per failed message, e.g. "send-failure:7:PRIVATE:abc", so an upsert replaces
    // it rather than duplicating it. The timestamp of message plus one sorts the notice right
    // after the failed message.
    val failureMessage = MessageEntity(
        msgId = "send-failure:$owner:$type:$id",
        convId = conv,
        fromUid = 0L,
        toUid = 0L,
        msgType = "system",
        payload = Gson().toJson(
            mapOf(
                "content" to notice,
                "event" to "MESSAGE_SEND_FAILED",
                "failedMsgId" to id,
            ),
        ),
        conversationType = type,
        timestamp = message.timestamp + 1L,
        status = "read",
    )
    messageDao().upsert(failureMessage)
    // The preview moves only if its lastMsgAt is at or before the notice's timestamp.
    conversationDao().findById(conv)?.takeIf { it.lastMsgAt <= failureMessage.timestamp }?.let { current ->
        conversationDao().upsert(
            current.copy(
                lastMsg = failureMessage.payload,
                lastMsgType = "system",
                lastMsgStatus = "read",
                lastFromUid = 0L,
                lastMsgAt = failureMessage.timestamp,
            ),
        )
    }
    true
}
