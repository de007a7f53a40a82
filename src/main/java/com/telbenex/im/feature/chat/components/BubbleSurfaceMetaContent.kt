/*
 * Puts the message metadata at the end edge of the bubble column, after a 2 dp gap. It takes a
 * `ColumnScope` receiver so that `align(Alignment.End)` resolves, which means it can only be
 * called inside a `Column`.
 */
package com.telbenex.im.feature.chat.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telbenex.im.domain.model.Message

@Composable
internal fun ColumnScope.BubbleSurfaceMetaContent(
    message: Message,
    isMe: Boolean,
) {
    Spacer(Modifier.height(2.dp))
    MessageMeta(
        message = message,
        isMe = isMe,
        modifier = Modifier.align(Alignment.End)
    )
}
