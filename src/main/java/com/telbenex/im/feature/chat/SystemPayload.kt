/*
 * Carries a system message's title, text content and image strings.
 */
package com.telbenex.im.feature.chat

data class SystemPayload(
    val title: String,
    val content: String,
    val images: List<String>
)
