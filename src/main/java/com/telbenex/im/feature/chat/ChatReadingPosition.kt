package com.telbenex.im.feature.chat

/**
 * Reading position anchored to a list item [identity], with the item's scroll [offset] and
 * whether the list was at its bottom.
 */
data class ChatReadingPosition(
    val identity: String,
    val offset: Int,
    val atBottom: Boolean,
)
