/*
 * Pairs a label with the messages grouped under it.
 */
package com.telbenex.im.feature.chat

import com.telbenex.im.domain.model.Message

internal data class NotifyGroup(
    val label: String,
    val items: List<Message>,
)
