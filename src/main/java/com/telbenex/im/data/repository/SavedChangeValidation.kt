/*
 * Validates one page of saved-message changes that follow cursor `after`. Any malformed page,
 * cursor or row throws `IllegalStateException`. A valid page is returned as its rows, unchanged.
 */
package com.telbenex.im.data.repository

import com.google.gson.JsonObject

internal fun validatedSavedChanges(page: JsonObject, after: Long, uid: Long): List<JsonObject> {
    val raw = page.get("items")?.takeIf { it.isJsonArray } ?: error("收藏变更分页无效")
    if (!page.has("nextCursor") || !page.has("hasMore")) error("收藏变更分页无效")
    val rows = raw.asJsonArray.map {
        check(it.isJsonObject)
        it.asJsonObject
    }
    val nextCursor = page.number("nextCursor")
    val cursors = rows.map { it.number("cursor") }
    // With after=10, the cursors must ascend strictly, e.g. [11,12,15], and nextCursor must equal
    // 15. An empty page needs nextCursor=10, and hasMore=true is then rejected.
    if (nextCursor < after || cursors.any { it <= after || it > nextCursor } ||
            cursors != cursors.distinct().sorted() ||
            nextCursor != (cursors.lastOrNull() ?: after) ||
            (page.get("hasMore").asBoolean && nextCursor <= after)) {
        error("收藏变更游标无效")
    }
    rows.forEach { row ->
        if (row.text("msgId").isBlank() || !row.has("deleted")) error("收藏变更内容无效")
        // Deleted rows only need a msgId. Live rows must carry the message.
        if (!row.get("deleted").asBoolean) {
            val message = row.get("message")?.takeIf { it.isJsonObject } ?: error("收藏内容缺失")
            val content = message.asJsonObject
            // Saved messages must belong to the user's own conversation
            if (content.number("convId") != uid * 100000001L ||
                    content.number("fromUid") != uid ||
                    content.number("toUid") != uid ||
                    content.text("msgId") != row.text("msgId")) {
                error("收藏会话不匹配")
            }
        }
    }
    return rows
}
