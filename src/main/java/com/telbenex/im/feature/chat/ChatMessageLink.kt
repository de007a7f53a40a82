/*
 * Data class that ties a URL and label to a start–end range.
 */
package com.telbenex.im.feature.chat

data class ChatMessageLink(
    val start: Int,
    val end: Int,
    val url: String,
    val label: String
)
