/*
 * Carries a reply message's fields as a plain value and converts them into a domain Message.
 */
package com.telbenex.im.feature.chat

import com.telbenex.im.domain.model.Message

internal data class DraftReply(
    val msgId: String,
    val convId: Long,
    val fromUid: Long,
    val toUid: Long,
    val msgType: String,
    val payload: String,
    val timestamp: Long,
    val status: String,
    val localSeq: Long,
    val conversationType: String,
) {
    /**
     * Passes all ten properties by name into Message, with nothing changed or defaulted.
     */
    fun message(): Message = Message(
        localSeq = localSeq,
        msgId = msgId,
        convId = convId,
        fromUid = fromUid,
        toUid = toUid,
        msgType = msgType,
        payload = payload,
        timestamp = timestamp,
        status = status,
        conversationType = conversationType,
    )
}
