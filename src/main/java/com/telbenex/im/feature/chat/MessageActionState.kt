/*
 * Pairs a Message with its Compose Rect bounds, which may be null.
 */
package com.telbenex.im.feature.chat

import androidx.compose.ui.geometry.Rect
import com.telbenex.im.domain.model.Message

data class MessageActionState(
    val message: Message,
    val bounds: Rect?,
)
