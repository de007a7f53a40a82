package com.telbenex.im.data.repository

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.telbenex.im.core.network.longOrZero
import com.telbenex.im.core.network.stringOrNull
import com.telbenex.im.core.session.SessionManager
import com.telbenex.im.data.local.TelbenexDatabase
import com.telbenex.im.data.local.entity.ConversationEntity
import com.telbenex.im.data.local.entity.MessageEntity
import java.util.Locale
import java.util.UUID

class ChatRepository(
  private val databaseProvider: () -> TelbenexDatabase,
  private val sessionManager: SessionManager
) {
  private val gson = Gson()

  private data class NormalizedCallPayload(
    val msgType: String,
    val payload: String
  )

  private fun normalizeCallPayload(msgType: String, payload: String): NormalizedCallPayload? {
    val payloadElement = parseJsonElement(payload) ?: return null
    val callObj = findCallObject(payloadElement) ?: return null
    val mediaType = stringOrNull(callObj, "mediaType", "callType", "media", "type").orEmpty()
    val callId = ""
    // Video if either the message type or the media type says so; a missing mediaType falls back
    // to voice.
    val isVideo = msgType.equals("video_call", ignoreCase = true) ||
      mediaType.equals("video", ignoreCase = true) ||
      mediaType.equals("video_call", ignoreCase = true)
    val content = if (isVideo) "视频通话" else "语音通话"
    // Negative durations are clamped to zero.
    val duration = longOrZero(callObj, "duration", "seconds", "durationSeconds").coerceAtLeast(0L)
    val normalizedType = if (isVideo) "video_call" else "voice_call"
    val normalizedPayload = gson.toJson(
      mapOf(
        "content" to content,
        "duration" to duration,
        "mediaType" to if (isVideo) "video" else "audio",
        "callId" to (stringOrNull(callObj, "callId") ?: callId)
      )
    )
    return NormalizedCallPayload(normalizedType, normalizedPayload)
  }

  private fun parseJsonElement(raw: String): JsonElement? {
    if (raw.isBlank()) {
      return null
    }
    return runCatching { JsonParser.parseString(raw) }.getOrNull()
  }

  // Searches nested objects and JSON-encoded strings for a call payload, up to four levels deep.
  private fun findCallObject(element: JsonElement?, depth: Int = 0): JsonObject? {
    // Depth caps the search: anything nested past four levels, or a string that keeps decoding to
    // another string, returns null instead of recursing further.
    if (element == null || depth > 4) {
      return null
    }
    if (element.isJsonObject) {
      val obj = element.asJsonObject
      if (looksLikeCallPayload(obj)) {
        return obj
      }
      // Keys are tried in this order and the first match wins, so a call object under "data" takes
      // precedence over one under "body".
      listOf("data", "payload", "extra", "content", "message", "body").forEach { key ->
        val nested = obj.get(key)
        if (nested != null) {
          val found = findCallObject(nested, depth + 1)
          if (found != null) {
            return found
          }
        }
      }
    }
    if (element.isJsonPrimitive && element.asJsonPrimitive.isString) {
      val rawText = element.asString.trim()
      // Only strings shaped like a JSON object or array are re-parsed; any other string ends the
      // search.
      if ((rawText.startsWith("{") && rawText.endsWith("}")) || (rawText.startsWith("[") && rawText.endsWith("]"))) {
        val parsed = parseJsonElement(rawText)
        return findCallObject(parsed, depth + 1)
      }
    }
    return null
  }

  private fun looksLikeCallPayload(obj: JsonObject): Boolean {
    // Locale.ROOT keeps the uppercase comparison stable under locales with special casing rules.
    val typeValue = stringOrNull(obj, "type", "msgType", "msg_type").orEmpty().uppercase(Locale.ROOT)
    if (typeValue.startsWith("CALL_")) {
      return true
    }
    if (typeValue.contains("VOICE_CALL") || typeValue.contains("VIDEO_CALL")) {
      return true
    }
    // A callId alone is not enough; a channel or participant uid must also be present.
    return obj.has("callId") && (obj.has("channelId") || obj.has("fromUid") || obj.has("toUid"))
  }

  private suspend fun ensureConversation(
    convId: Long,
    targetId: Long,
    type: Int,
    targetName: String,
    avatarUrl: String?
  ) {
    val dao = databaseProvider().conversationDao()
    val existing = dao.findById(convId)
    // Stored type, owner and target always win over the arguments; the name changes only when a
    // non-blank one is given, and the avatar only when a non-null one is given.
    val resolvedType = existing?.type ?: type
    val safeOwnerUid = existing?.ownerUid ?: sessionManager.getUid()
    val safeTargetId = existing?.targetId ?: targetId
    val safeName = if (targetName.isBlank()) (existing?.name ?: "") else targetName
    val safeAvatar = avatarUrl ?: existing?.avatar
    dao.upsert(
      ConversationEntity(
        convId = convId,
        type = resolvedType,
        ownerUid = safeOwnerUid,
        targetId = safeTargetId,
        lastMsg = existing?.lastMsg ?: "",
        lastMsgType = existing?.lastMsgType ?: "text",
        lastMsgStatus = existing?.lastMsgStatus,
        lastFromUid = existing?.lastFromUid,
        lastMsgAt = existing?.lastMsgAt ?: 0L,
        updatedAt = existing?.updatedAt ?: System.currentTimeMillis(),
        unread = existing?.unread ?: 0,
        mute = existing?.mute ?: false,
        pinned = existing?.pinned ?: false,
        name = safeName,
        avatar = safeAvatar,
        burnSeconds = existing?.burnSeconds ?: 0
      )
    )
  }

  private suspend fun handleReadEvent(data: JsonObject) {
    val convId = longOrZero(data, "convId", "conv_id")
    if (convId <= 0L) {
      return
    }
    val msgIds = data.getAsJsonArray("msgIds") ?: return
    msgIds.forEach { item ->
      val msgId = item.asString
      if (msgId.isNotBlank()) {
        databaseProvider().messageDao().markOutgoingRead(convId, msgId, sessionManager.getUid())
      }
    }
  }

  fun isLegacyRiskNotice(message: MessageEntity): Boolean {
    // Cheap field checks run before parsing; a payload that fails to parse yields false.
    if (message.msgType != "system" || message.fromUid != 0L || !message.msgId.startsWith("risk-")) {
      return false
    }
    val content = runCatching {
      val obj = JsonParser.parseString(message.payload).asJsonObject
      stringOrNull(obj, "content")
    }.getOrNull()
    return content == "账号已风控，无法发送消息"
  }

  private suspend fun handleSystemEvent(data: JsonObject) {
    val event = stringOrNull(data, "event").orEmpty()
    if (event == "ACCOUNT_RISK_NOTICE") {
      return
    }
    if (event == "MEMBER_RECALL") {
      handleRecallSystemEvent(data)
      return
    }
    val convId = longOrZero(data, "convId", "conv_id")
    if (convId <= 0L) {
      return
    }
    val content = stringOrNull(data, "content").orEmpty()
    if (content.isBlank()) {
      return
    }
    // Without a server id each event gets a fresh UUID, so upsert cannot merge repeated
    // deliveries.
    val msgId = stringOrNull(data, "msgId", "msg_id") ?: UUID.randomUUID().toString()
    val payload = gson.toJson(mapOf("content" to content))
    val entity = MessageEntity(
      msgId = msgId,
      convId = convId,
      fromUid = 0L,
      toUid = 0L,
      msgType = "system",
      payload = payload,
      timestamp = longOrZero(data, "timestamp").takeIf { it > 0L } ?: System.currentTimeMillis(),
      status = "read"
    )
    val dao = databaseProvider().messageDao()
    dao.upsert(entity)
    // The presence of groupId selects type 2; otherwise type 1.
    upsertConversationFromMessage(entity, "系统消息", if (data.has("groupId")) 2 else 1, incrementUnread = true)
  }

}
