package com.telbenex.im.feature.chat

/**
 * Content-type lookup that always gives null, yet an out-of-range index still throws.
 */
internal class ChatMentionPanelKeyDefault(private val items: List<MentionChoice>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The item is only read; mention rows have no content type.
        items[index]
        return null
    }
}
