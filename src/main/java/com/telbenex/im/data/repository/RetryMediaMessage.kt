/*
 * Moves a failed media message back to the uploading state so its upload can be retried.
 */
package com.telbenex.im.data.repository

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.telbenex.im.data.local.TelbenexDatabase
import com.telbenex.im.domain.model.Message

/**
 * 将上传失败的媒体消息重新标记为上传中，返回原消息；不满足重试条件时返回 null。
 */
internal suspend fun ChatRepository.beginRetryMediaInTransaction(
    database: TelbenexDatabase,
    msgId: String,
    msgType: String,
): Message? {
    val dao = database.messageDao()
    val pending = dao.findByMsgId(msgId) ?: return null
    if (pending.msgType != msgType || pending.fromUid != sessionManager.uid) return null
    // An unparsable payload becomes an empty object, leaving only the status column to decide.
    val obj = runCatching { JsonParser.parseString(pending.payload).asJsonObject }.getOrNull()
        ?: JsonObject()
    if (pending.status == "uploading" || obj.hasFlag("uploading")) return null
    // Failure can be marked by the status column or by either payload flag.
    val retryable = pending.status == "failed" ||
        obj.hasFlag("uploadFailed") ||
        obj.hasFlag("failed")
    if (!retryable) return null
    obj.remove("uploadFailed")
    obj.remove("failed")
    obj.addProperty("uploading", true)
    obj.addProperty("progress", 0f)
    val uploadingPayload = gson.toJson(obj)
    dao.upsert(
        pending.copy(
            status = "uploading",
            payload = uploadingPayload
        )
    )
    // Built from the row read before the update, so it still carries the old status and payload.
    return pending.toDomain()
}

/**
 * A missing key, or a value Gson cannot read as a boolean, counts as false.
 */
private fun JsonObject.hasFlag(name: String): Boolean = runCatching {
    this.get(name)?.asBoolean ?: false
}.getOrDefault(false)
