/*
 * Pairs styled text with a map from string keys to integer artwork values.
 */
package com.telbenex.im.feature.chat

import androidx.compose.ui.text.AnnotatedString

data class EmojiAnnotatedContent(
    val text: AnnotatedString,
    val artwork: Map<String, Int>,
)
