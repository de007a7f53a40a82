/*
 * Finds @-mentions in message text by matching names of users whose ids appear in a JSON payload,
 * and rewrites them with display names. readMentionUsers collects the mentioned ids and any names
 * found in the payload. messageMentionRanges turns these, plus the caller's member names, into
 * tokens and matches them after each '@'. mentionDisplayText replaces each match. Only ids found
 * in the payload produce tokens, so a payload without mentions yields no ranges.
 */
package com.telbenex.im.feature.chat

import com.google.gson.JsonElement
import com.google.gson.JsonParser

fun mentionDisplayText(
    text: String,
    payload: String,
    memberNames: Map<Long, String>,
): String {
    val ranges = messageMentionRanges(text, payload, memberNames)

    var displayText = text
    // Replacing from last to first keeps the offsets of the remaining ranges valid while
    // replacements change the length. Example: in "@Al @Bo", span 4..7 is rewritten before span
    // 0..3.
    for (range in ranges.asReversed()) {
        val token = text.substring(range.start, range.end)
        val displayName = range.userId
            ?.let(memberNames::get)
            ?.takeIf(String::isNotBlank)
        // Both everyone tokens collapse to one label. A null id or a blank name falls back to the
        // generic label.
        val replacement = if (token == "@全体成员" || token == "@所有人") {
            "@全体成员"
        } else {
            "@${displayName ?: "群成员"}"
        }
        displayText = displayText.replaceRange(range.start, range.end, replacement)
    }
    return displayText
}

fun messageMentionRanges(
    text: String,
    payload: String,
    memberNames: Map<Long, String>,
): List<MessageMentionRange> {
    if (!text.contains('@')) return emptyList()

    val mentionedUserIds = linkedMapOf<Long, MutableSet<String>>()
    // A malformed payload becomes null, which readMentionUsers ignores.
    val payloadJson = runCatching { JsonParser.parseString(payload) }.getOrNull()
    readMentionUsers(mentionedUserIds, payloadJson)

    val tokenUserIds = linkedMapOf<String, MutableSet<Long>>()
    fun addToken(userId: Long, token: String) {
        val clean = token.trim()
        if (clean.isEmpty()) return
        // Colliding names give one token several ids; that token still matches but gets no userId.
        tokenUserIds.getOrPut(clean) { linkedSetOf() }.add(userId)
    }

    for ((userId, payloadNames) in mentionedUserIds) {
        memberNames[userId]?.trim()?.takeIf(String::isNotEmpty)?.let {
            addToken(userId, it)
        }
        payloadNames.forEach { addToken(userId, it) }
    }

    // Longest names first so that a longer name wins over its prefix.
    val orderedTokens = tokenUserIds.keys.sortedByDescending(String::length)
    val ranges = mutableListOf<MessageMentionRange>()
    var cursor = 0
    while (cursor < text.length) {
        val atIndex = text.indexOf('@', cursor)
        if (atIndex < 0) break

        val previousChar = text.getOrNull(atIndex - 1)
        // An '@' directly after an ASCII letter, a digit or one of ._%+- is treated as part of an
        // address and skipped.
        val looksLikeEmail = previousChar?.let {
            it in 'a'..'z' || it in 'A'..'Z' || it.isDigit() || it in "._%+-"
        } ?: false
        if (looksLikeEmail) {
            cursor = atIndex + 1
            continue
        }

        // Tokens are tried from longest to shortest, and a token matches only if the next char is
        // absent or is not a letter, digit or underscore. Example: with "Anna" and "Ann", "@Anna"
        // takes "Anna", while "@Annie" matches neither.
        val matchedToken = orderedTokens.firstOrNull { token ->
            text.startsWith(token, atIndex + 1) &&
                text.getOrNull(atIndex + 1 + token.length)?.let { next ->
                    !next.isLetterOrDigit() && next != '_'
                } ?: true
        }
        if (matchedToken == null) {
            cursor = atIndex + 1
            continue
        }

        val end = atIndex + 1 + matchedToken.length
        val candidateUserIds = tokenUserIds[matchedToken].orEmpty()
        ranges += MessageMentionRange(
            start = atIndex,
            end = end,
            userId = candidateUserIds.singleOrNull()?.takeIf { it > 0L },
        )
        cursor = end
    }
    return ranges
}

private fun readMentionUsers(
    target: MutableMap<Long, MutableSet<String>>,
    element: JsonElement?,
    depth: Int = 0,
) {
    // Depth 0 is the top level. Levels past 3, whether nested objects or JSON-encoded strings, are
    // ignored, which bounds the recursion.
    if (element == null || depth > 3) return
    if (element.isJsonPrimitive && element.asJsonPrimitive.isString) {
        val nestedPayload = element.asString.trim()
        // Only strings that look like a JSON object are parsed again; a failed parse ends that
        // branch.
        if (nestedPayload.startsWith("{")) {
            readMentionUsers(
                target = target,
                element = runCatching { JsonParser.parseString(nestedPayload) }.getOrNull(),
                depth = depth + 1,
            )
        }
        return
    }
    if (!element.isJsonObject) return

    val json = element.asJsonObject
    val arrayKeys = listOf(
        "atUsers",
        "at_users",
        "mentionUsers",
        "mention_users",
        "mentions",
        "atList",
        "at_list",
        "atUids",
        "at_uids",
        "mentionIds",
        "at",
    )
    for (key in arrayKeys) {
        val array = json.get(key)?.takeIf { it.isJsonArray }?.asJsonArray ?: continue
        for (item in array) {
            // An object item yields its first id field that reads as a long; any other item is
            // read as a long itself. Unreadable items are skipped.
            val mentionedUserId = when {
                item.isJsonObject -> listOf(
                    "uid",
                    "userId",
                    "user_id",
                    "id",
                    "memberId",
                    "member_id",
                ).firstNotNullOfOrNull { field ->
                    runCatching { item.asJsonObject.get(field)?.asLong }.getOrNull()
                }
                else -> runCatching { item.asLong }.getOrNull()
            } ?: continue
            // -1 stands for a mention of everyone.
            if (mentionedUserId <= 0L && mentionedUserId != -1L) continue

            // The id is recorded even without a name, so memberNames alone can still supply its
            // token.
            val tokens = target.getOrPut(mentionedUserId) { linkedSetOf() }
            if (mentionedUserId == -1L) {
                tokens += "全体成员"
                tokens += "所有人"
                continue
            }
            if (item.isJsonObject) {
                val nestedName = listOf(
                    "displayName",
                    "display_name",
                    "nickname",
                    "remark",
                    "name",
                    "username",
                ).firstNotNullOfOrNull { field ->
                    runCatching {
                        item.asJsonObject.get(field)
                            ?.asString
                            ?.trim()
                            ?.takeIf(String::isNotEmpty)
                    }.getOrNull()
                }
                if (nestedName != null) {
                    tokens += nestedName
                }
            }
        }
    }
    // Either flag adds the same everyone tokens as an id of -1. A value that cannot be read as a
    // boolean counts as false.
    val atAll = listOf("atAll", "at_all").any { key ->
        runCatching { json.get(key)?.asBoolean == true }.getOrDefault(false)
    }
    if (atAll) {
        target.getOrPut(-1L) { linkedSetOf() }.apply {
            add("全体成员")
            add("所有人")
        }
    }
    // Wrapper keys are searched one level deeper, and ids found at any level merge into the same
    // map.
    listOf("data", "payload", "content", "extra").forEach { key ->
        readMentionUsers(target, json.get(key), depth + 1)
    }
}
