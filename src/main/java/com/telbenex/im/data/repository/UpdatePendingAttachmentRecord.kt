/*
 * Adds a local path, upload filename and MIME type to the payload of the signed-in user's own
 * video or file message, found by msgId. It returns false without writing when the message is
 * missing, from another uid or of another type.
 */
package com.telbenex.im.data.repository

import com.google.gson.JsonParser
import com.telbenex.im.data.local.TelbenexDatabase
import com.telbenex.im.data.local.entity.MessageEntity

internal suspend fun updatePendingAttachmentRecord(
    database: TelbenexDatabase,
    identity: String,
    repository: ChatRepository,
    path: String,
    filename: String,
    mimeType: String,
): Boolean {
    val messageDao = database.messageDao()
    val current = messageDao.findByMsgId(identity) ?: return false
    if (
        current.fromUid != repository.sessionManager.uid ||
        current.msgType !in setOf("video", "file")
    ) {
        return false
    }
    // The payload must parse as a JSON object, and its other fields are kept unchanged.
    val payload = JsonParser.parseString(current.payload).asJsonObject
    payload.addProperty("localPath", path)
    payload.addProperty("uploadFilename", filename)
    payload.addProperty("uploadMimeType", mimeType)
    messageDao.upsert(current.copy(payload = repository.gson.toJson(payload)))
    return true
}
