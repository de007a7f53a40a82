/*
 * Maps each search category to the message-type list sent with the repository query. It also
 * supplies the per-message predicates that the view model combines into its matches filter.
 */
@file:JvmName("SearchChatRecordViewModelKt")

package com.telbenex.im.feature.chat

import com.telbenex.im.domain.model.Message

fun messageTypes(category: SearchChatCategory): List<String> = when (category) {
    // All also requests call records. matchesCategory then accepts any type except system
    // messages.
    SearchChatCategory.All -> listOf("text", "image", "sticker", "video", "file", "voice", "voice_call", "video_call")
    // Link has no type of its own. It fetches text messages and relies on the URL check in
    // matchesCategory.
    SearchChatCategory.Text, SearchChatCategory.Link -> listOf("text")
    SearchChatCategory.Image -> listOf("image", "sticker")
    SearchChatCategory.Video -> listOf("video")
    SearchChatCategory.File -> listOf("file")
    SearchChatCategory.Voice -> listOf("voice")
}

internal fun matchesCategory(message: Message, category: SearchChatCategory): Boolean = when (category) {
    SearchChatCategory.All -> message.msgType != "system"
    SearchChatCategory.Text -> message.msgType == "text"
    SearchChatCategory.Image -> message.msgType in setOf("image", "sticker")
    SearchChatCategory.Video -> message.msgType == "video"
    SearchChatCategory.File -> message.msgType == "file"
    SearchChatCategory.Voice -> message.msgType == "voice"
    SearchChatCategory.Link -> message.msgType == "text" && message.contentText().containsUrl()
}

internal fun matchesKeyword(message: Message, keyword: String, category: SearchChatCategory): Boolean {
    // A blank keyword accepts every message except in Text, where it matches nothing.
    if (keyword.isBlank()) return category != SearchChatCategory.Text
    // Text is searched in its content. Files and videos are searched by file name, falling back to
    // display text.
    val haystack = when (message.msgType) {
        "text" -> message.contentText()
        "file", "video" -> message.fileName().ifBlank { message.displayText() }
        else -> message.displayText()
    }
    return haystack.contains(keyword, ignoreCase = true)
}

/**
 * The scheme is optional, so a bare domain such as example.com/path counts as a link.
 */
private fun String.containsUrl(): Boolean = Regex("((https?://)?([a-zA-Z0-9-]+\\.)+[a-zA-Z]{2,}(:\\d+)?(/\\S*)?)").containsMatchIn(this)
