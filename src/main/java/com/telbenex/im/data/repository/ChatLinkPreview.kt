package com.telbenex.im.data.repository

/**
 * Holds a link preview's title and description, plus an image key that may be null.
 */
data class ChatLinkPreview(
    val title: String,
    val description: String,
    val imageKey: String?,
)
