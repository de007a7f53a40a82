package com.telbenex.im.feature.chat

import com.telbenex.im.domain.model.Message

/**
 * Counts messages from other users that arrive after the last seen message tail.
 *
 * The first non-empty message tail is the baseline and intentionally counts zero. Messages are
 * ordered by [Message.timestamp]; equal timestamps fall back to [Message.localSeq].
 */
internal class ChatNewMessageCounter(private val myUid: Long) {
    private var count = 0
    private var tail: Pair<Long, Long>? = null
    private val counted = mutableSetOf<String>()

    fun update(messages: List<Message>, clear: Boolean): Int {
        // Read before the tail moves, so this call's messages are compared with the tail left by
        // the previous call.
        val previousTail = tail
        if (clear) {
            count = 0
            counted.clear()
        }
        // A clear or the first non-empty list only sets the baseline. Identities already counted
        // are skipped, so passing the same list again adds nothing.
        if (!clear && previousTail != null) {
            messages
                .filter {
                    it.fromUid != myUid && (
                        it.timestamp > previousTail.first ||
                            it.timestamp == previousTail.first && it.localSeq > previousTail.second
                        )
                }
                .forEach { message ->
                    if (counted.add(message.identity)) {
                        count += 1
                    }
                }
        }
        // The last list item is taken as the newest, and it only ever moves the tail forward.
        val latest = messages.lastOrNull()
        if (latest != null && (
                previousTail == null ||
                    latest.timestamp > previousTail.first ||
                    latest.timestamp == previousTail.first && latest.localSeq > previousTail.second
                )
        ) {
            tail = latest.timestamp to latest.localSeq
        }
        return count
    }
}
