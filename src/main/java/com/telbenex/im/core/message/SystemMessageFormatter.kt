/*
 * Turns a raw system-message string into a SystemNoticeContent holding a title, content and image
 * list. parse trims the input and tries to read it as JSON; text that cannot be parsed is kept as
 * content under the fallback title. JSON objects are searched with ordered key lists, first at the
 * top level and then in the first nested object found under a payload-style key. When no content
 * key matches, a known event code is turned into a fixed Chinese sentence. displayText and
 * timelineText build on parse to give a single display line.
 */
package com.telbenex.im.core.message

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

object SystemMessageFormatter {
    private val titleKeys = listOf("title", "subject", "name", "eventName", "event_name")
    private val contentKeys = listOf(
        "content",
        "message",
        "msg",
        "text",
        "body",
        "summary",
        "desc",
        "description",
        "notice",
        "reason",
        "toast"
    )
    private val nestedKeys = listOf("payload", "data", "extra", "detail")
    private val imageKeys = listOf("images", "imageUrls", "image_urls", "pics", "pictures")

    /**
     * Blank input yields empty content, and unparseable text is returned unchanged as content
     * under the fallback title.
     */
    fun parse(raw: String, fallbackTitle: String = "系统通知"): SystemNoticeContent {
        val text = raw.trim()
        if (text.isBlank()) {
            return SystemNoticeContent(title = fallbackTitle, content = "")
        }
        val element = parseElement(text) ?: return SystemNoticeContent(title = fallbackTitle, content = text)
        return parseElementContent(element, fallbackTitle, text)
    }

    fun displayText(raw: String, fallback: String = "系统通知"): String {
        val parsed = parse(raw, fallback)
        // Prefers content, then title, then the fallback, so the result is blank only when every
        // one of them is blank.
        return parsed.content.ifBlank { parsed.title.ifBlank { fallback } }
    }

    fun timelineText(raw: String): String {
        val text = displayText(raw)
            .replace(Regex("""\s+"""), " ")
            .trim()
        // Whitespace runs have already collapsed to single spaces, and quoted titles are only
        // shortened when the text mentions pinning ("置顶").
        if (!text.contains("置顶")) return text
        // Shorten quoted titles in pin notices to at most 24 code points.
        return text.replace(Regex("""「([^」]*)」""")) { match ->
            val title = match.groupValues[1]
            val maxCodePoints = 24
            // Counting code points keeps surrogate pairs such as emoji whole; for example, a
            // 30-code-point title keeps its first 24 code points plus an ellipsis.
            val shortened = if (title.codePointCount(0, title.length) > maxCodePoints) {
                val endIndex = title.offsetByCodePoints(0, maxCodePoints)
                title.substring(0, endIndex) + "…"
            } else {
                title
            }
            "「$shortened」"
        }
    }

    private fun parseElementContent(element: JsonElement, fallbackTitle: String, raw: String): SystemNoticeContent {
        // A bare JSON string, number or boolean becomes the content, and a blank primitive falls
        // back to the whole raw text.
        if (element.isJsonPrimitive) {
            val content = element.asStringSafe().ifBlank { raw }
            return SystemNoticeContent(title = fallbackTitle, content = content)
        }
        // Arrays and JSON null give the fallback title as both the title and the content.
        if (!element.isJsonObject) {
            return SystemNoticeContent(title = fallbackTitle, content = fallbackTitle)
        }
        val root = element.asJsonObject
        val nested = firstNestedObject(root)
        // Top-level keys win over nested ones, and within a list earlier keys win, so "title"
        // beats "name".
        val title = firstString(root, titleKeys)
            ?: nested?.let { firstString(it, titleKeys) }
            ?: fallbackTitle
        // Event text is tried only after every content key on both levels is absent or blank.
        val content = firstString(root, contentKeys)
            ?: nested?.let { firstString(it, contentKeys) }
            ?: eventText(root)
            ?: nested?.let { eventText(it) }
            ?: ""
        // Root images are used whenever that list is non-empty, and nested images only otherwise.
        val images = firstStringList(root, imageKeys).ifEmpty {
            nested?.let { firstStringList(it, imageKeys) }.orEmpty()
        }
        // Blank content falls back to the title, so an object with only a title shows that title
        // as its text.
        return SystemNoticeContent(
            title = title.ifBlank { fallbackTitle },
            content = content.ifBlank { title.ifBlank { fallbackTitle } },
            images = images
        )
    }

    // Nested objects may also arrive as JSON encoded in a string value.
    private fun firstNestedObject(obj: JsonObject): JsonObject? {
        // Keys are checked in order, and the first whose value is an object, or a string that
        // parses to one, wins; other value types are skipped.
        nestedKeys.forEach { key ->
            val value = obj[key] ?: return@forEach
            if (value.isJsonObject) return value.asJsonObject
            if (value.isJsonPrimitive && value.asJsonPrimitive.isString) {
                val parsed = parseElement(value.asString)
                if (parsed?.isJsonObject == true) return parsed.asJsonObject
            }
        }
        return null
    }

    private fun eventText(obj: JsonObject): String? {
        // Codes match case-insensitively because they are upper-cased before the when, and a
        // missing actor becomes "有人".
        val event = firstString(obj, listOf("event", "type", "action"))
            .orEmpty()
            .uppercase()
        if (event.isBlank()) return null
        val actor = firstString(obj, listOf("actorName", "actor_name", "operatorName", "operator_name", "nickname"))
            .orEmpty()
            .ifBlank { "有人" }
        val target = firstString(obj, listOf("targetName", "target_name", "userName", "user_name", "memberName", "member_name"))
            .orEmpty()
        // Unknown codes return null, so the caller can try the nested object or settle on an empty
        // string.
        return when (event) {
            "RECALL", "MEMBER_RECALL" -> "$actor 撤回了一条消息"
            "NOTICE_UPDATE" -> "$actor 修改了群公告"
            "REMOVE_MEMBER" -> if (target.isBlank()) "有成员被移出群聊" else "$target 被移出群聊"
            "REMOVE_ADMIN" -> "群管理员已更新"
            "MEMBER_QUIT" -> if (target.isBlank()) "$actor 退出了群聊" else "$target 退出了群聊"
            "FRIEND_REMOVE" -> "对方已将你移出好友"
            "GROUP_CREATED" -> "$actor 创建了群聊"
            "FRIEND_ACCEPTED" -> "你们已经成为好友，可以开始聊天了"
            "FRIEND_BLOCKED" -> "已加入黑名单"
            "SET_ADMIN" -> "群管理员已更新"
            "GROUP_DISBAND" -> "群聊已解散"
            "ADD_MEMBER" -> if (target.isBlank()) "$actor 邀请新成员加入群聊" else "$actor 邀请 $target 加入群聊"
            "TRANSFER_OWNER" -> "群主已转让"
            "NAME_UPDATE" -> "$actor 修改了群名"
            else -> null
        }
    }

    /**
     * Any exception thrown while parsing becomes null.
     */
    private fun parseElement(raw: String): JsonElement? =
        runCatching { JsonParser.parseString(raw) }.getOrNull()

    private fun firstString(obj: JsonObject, keys: List<String>): String? {
        keys.forEach { key ->
            val value = obj[key] ?: return@forEach
            // Numbers and booleans count as text too, so {"msg": 0} gives the content "0".
            val text = value.asStringSafe()
            if (text.isNotBlank()) return text
        }
        return null
    }

    private fun firstStringList(obj: JsonObject, keys: List<String>): List<String> {
        keys.forEach { key ->
            val value = obj[key] ?: return@forEach
            val list = value.asStringList()
            // A key holding an empty list falls through to the next key.
            if (list.isNotEmpty()) return list
        }
        return emptyList()
    }

    /**
     * Objects, arrays and JSON null all read as empty, and callers treat that like a missing key.
     */
    private fun JsonElement.asStringSafe(): String {
        return when {
            isJsonPrimitive && asJsonPrimitive.isString -> asString.trim()
            isJsonPrimitive && asJsonPrimitive.isNumber -> asString.trim()
            isJsonPrimitive && asJsonPrimitive.isBoolean -> asString.trim()
            else -> ""
        }
    }

    private fun JsonElement.asStringList(): List<String> {
        if (isJsonArray) return asJsonArray.toStringList()
        // A string may hold a JSON array; otherwise a single non-blank string becomes a
        // one-element list, so "a.png" gives ["a.png"].
        if (isJsonPrimitive && asJsonPrimitive.isString) {
            val value = asString.trim()
            val parsed = parseElement(value)
            if (parsed?.isJsonArray == true) return parsed.asJsonArray.toStringList()
            if (value.isBlank()) return emptyList()
            return listOf(value)
        }
        return emptyList()
    }

    /**
     * Blank and non-primitive elements are dropped.
     */
    private fun JsonArray.toStringList(): List<String> =
        mapNotNull { element -> element.asStringSafe().ifBlank { null } }

}
