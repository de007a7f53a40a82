/*
 * Holds a replied-to message's fields, where media defaults to a default ReplyMedia and senderName
 * to an empty string.
 */
package com.telbenex.im.feature.chat

import com.telbenex.im.core.message.ReplyMedia

internal data class ReplyPreview(
    val msgId: String,
    val fromUid: Long,
    val msgType: String,
    val content: String,
    val media: ReplyMedia = ReplyMedia(),
    val senderName: String = ""
)
