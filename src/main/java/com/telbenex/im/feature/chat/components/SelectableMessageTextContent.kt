/*
 * Draws the message body with its inline content and stores each new layout result in slot 0 of a
 * caller-owned array, so the owner can read the text layout after it is measured.
 */
package com.telbenex.im.feature.chat.components

import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle

internal class SelectableMessageTextContent(
    private val body: AnnotatedString,
    private val inline: Map<String, InlineTextContent>,
    private val layoutResult: Array<TextLayoutResult?>,
    private val style: TextStyle,
) {
    @Composable
    fun Content() {
        // Writing into the array does not trigger recomposition, and the array must have at least
        // one slot.
        Text(
            text = body,
            inlineContent = inline,
            onTextLayout = { layoutResult[0] = it },
            style = style,
        )
    }
}
