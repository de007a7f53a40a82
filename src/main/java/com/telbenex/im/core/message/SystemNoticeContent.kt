/*
 * Parsed system notice: title, display text and image strings, empty by default.
 */
package com.telbenex.im.core.message

data class SystemNoticeContent(
    val title: String,
    val content: String,
    val images: List<String> = emptyList()
)
