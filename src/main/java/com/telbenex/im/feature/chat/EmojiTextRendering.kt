/*
 * Swaps emoji in a styled message for inline placeholders and then draws artwork images in those
 * slots. emojiAnnotatedContent copies the text around each replaced emoji and records a map from
 * placeholder id to drawable resource. emojiInlineContent turns that map into square image content
 * of the given size. Its keys must match the ids written into the string, or the placeholders stay
 * empty.
 */
package com.telbenex.im.feature.chat

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.unit.TextUnit

internal fun emojiAnnotatedContent(text: AnnotatedString): EmojiAnnotatedContent {
    val artwork = linkedMapOf<String, Int>()
    val result = buildAnnotatedString {
        // Offset into the source text up to which content has been copied; skipped matches leave
        // it unmoved, so they remain as ordinary text.
        var cursor = 0
        messageEmojiRanges(text.text).forEach { match ->
            val resource = emojiArtworkResource(match.value) ?: return@forEach
            // Emoji inside links stay as plain text so the link keeps working
            if (text.getLinkAnnotations(match.start, match.end).isNotEmpty()) return@forEach
            // Copying subSequence of the AnnotatedString carries over the styles and links of the
            // text before the emoji.
            append(text.subSequence(cursor, match.start))
            // The id is keyed by start offset, so an emoji at index 3 becomes "message-emoji:3";
            // the emoji itself is kept as alternate text.
            val id = "message-emoji:${match.start}"
            appendInlineContent(id, match.value)
            artwork[id] = resource
            cursor = match.end
        }
        // Appends the tail after the last replaced emoji; with no replacements this copies the
        // whole message.
        append(text.subSequence(cursor, text.length))
    }
    return EmojiAnnotatedContent(result, artwork)
}

@Composable
internal fun emojiInlineContent(artwork: Map<String, Int>, size: TextUnit): Map<String, InlineTextContent> =
    remember(artwork, size) {
        // Each placeholder is a square of the text size, centred on the line, filled by the mapped
        // drawable; remember rebuilds the map only when artwork or size changes.
        artwork.mapValues { (_, resource) ->
            InlineTextContent(
                Placeholder(
                    width = size,
                    height = size,
                    placeholderVerticalAlign = PlaceholderVerticalAlign.TextCenter
                )
            ) {
                Image(
                    painter = painterResource(resource),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize()
                )
            }
        }
    }
