/*
 * Holds unsent chat state: typed text, an optional reply target and mentions.
 */
package com.telbenex.im.feature.chat

import com.telbenex.im.domain.model.Message

data class ChatDraft(
    val input: String = "",
    val replyTo: Message? = null,
    val mentions: List<MentionTarget> = emptyList(),
) {
    /**
     * Input of only spaces, such as " ", still makes the draft non-empty.
     */
    val isEmpty: Boolean get() = input.isEmpty() && replyTo == null && mentions.isEmpty()
}
