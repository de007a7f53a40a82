/*
 * Finds web addresses in chat text and gives each a target URL and a display label, which may be
 * shorter than the address. chatMessageLinks returns each link's range in the original text.
 * compactLinkText and rememberMessageAnnotatedText replace those ranges with the labels, and
 * chatLinkDisplayOffset maps original positions, such as mention ranges, onto the shortened text.
 */
package com.telbenex.im.feature.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import java.net.URI

/**
 * Matches an optional http or https scheme, dot-separated domain labels ending in a suffix of at
 * least two letters, an optional port, and an optional tail that runs up to whitespace or an
 * excluded character.
 */
private val MessageUrlRegex = Regex(
    "(?:https?://)?(?:[a-zA-Z0-9-]+\\.)+[a-zA-Z]{2,}(?::\\d+)?(?:[/?#][^\\s<>\uff0c\u3002\uff01\uff1f\uff1b\u3001\u201c\u201d\u2018\u2019\uff08\uff09\u3010\u3011\u300a\u300b]*)?",
    RegexOption.IGNORE_CASE,
)

fun chatMessageLinks(text: String): List<ChatMessageLink> =
    MessageUrlRegex.findAll(text).mapNotNull { match ->
        // Skip matches glued to a preceding word, e.g. the domain part of an e-mail address.
        val preceding = text.getOrNull(match.range.first - 1)
        if (preceding == '@' || preceding?.isLetterOrDigit() == true || preceding == '_') {
            return@mapNotNull null
        }
        // Trailing punctuation is cut from the link, so end stops before it and the punctuation
        // stays plain text: "example.com." becomes "example.com".
        var raw = match.value.trimEnd('.', ',', '!', ';', ':', '"', '\'')
        // Drop trailing closing brackets that have no matching opening bracket inside the link.
        listOf(')' to '(', ']' to '[', '}' to '{').forEach { (close, open) ->
            while (raw.endsWith(close) && raw.count { it == close } > raw.count { it == open }) {
                raw = raw.dropLast(1)
            }
        }
        // A match without a scheme links to https but keeps the text as written in raw for its
        // label.
        val url = if (raw.startsWith("http://", ignoreCase = true) ||
            raw.startsWith("https://", ignoreCase = true)
        ) raw else "https://$raw"
        // A match is dropped when URI cannot parse it or when it has no host.
        val parsed = runCatching { URI(url) }.getOrNull() ?: return@mapNotNull null
        val host = parsed.host?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
        ChatMessageLink(
            start = match.range.first,
            end = match.range.first + raw.length,
            url = url,
            label = if (raw.length > 60) {
                (host + parsed.rawPath.orEmpty()).take(45) + "…"
            } else raw,
        )
    }.toList()

fun compactLinkText(text: String): String {
    var result = text
    // Replacing from the last link backwards keeps the offsets of earlier links valid.
    chatMessageLinks(text).asReversed().forEach { link ->
        result = result.replaceRange(link.start, link.end, link.label)
    }
    return result
}

/**
 * Adds the length change of every link that ends at or before index. A 70-character link at 10..80
 * with a 46-character label moves index 90 to 66.
 */
fun chatLinkDisplayOffset(index: Int, links: List<ChatMessageLink>): Int =
    index + links
        .filter { it.end <= index }
        .sumOf { it.label.length - (it.end - it.start) }

@Composable
fun rememberMessageAnnotatedText(
    text: String,
    payload: String,
    memberNames: Map<Long, String>,
    mentionsEnabled: Boolean,
    linksClickable: Boolean,
    onLinkClick: (String) -> Unit,
    onMentionClick: (Long) -> Unit,
): AnnotatedString = remember(
    text,
    payload,
    memberNames,
    mentionsEnabled,
    linksClickable,
    onLinkClick,
    onMentionClick,
) {
    val displayText = if (mentionsEnabled) {
        mentionDisplayText(text, payload, memberNames)
    } else text
    val links = chatMessageLinks(displayText)
    // Mentions that overlap a link are dropped, because the link's label replaces that text.
    val mentions = if (mentionsEnabled) {
        messageMentionRanges(displayText, payload, memberNames)
            .filter { mention -> links.none { link -> link.start < mention.end && link.end > mention.start } }
    } else emptyList()
    val mentionStyle = SpanStyle(color = Color(0xFF2475CE), textDecoration = TextDecoration.None)
    buildAnnotatedString {
        var cursor = 0
        links.forEach { link ->
            append(displayText.substring(cursor, link.start))
            // Takes positions from the built string rather than displayText, since earlier labels
            // may have changed its length.
            val start = length
            append(link.label)
            addStyle(mentionStyle, start, length)
            if (linksClickable) {
                addLink(
                    LinkAnnotation.Url(link.url) { onLinkClick(link.url) },
                    start,
                    length,
                )
            }
            cursor = link.end
        }
        // Appends everything after the last link, or the whole text when there are no links.
        append(displayText.substring(cursor))
        // Mention ranges refer to the text before links were compacted; shift them to display positions.
        mentions.forEach { mention ->
            val start = chatLinkDisplayOffset(mention.start, links)
            val end = chatLinkDisplayOffset(mention.end, links)
            addStyle(mentionStyle, start, end)
            val userId = mention.userId
            if (linksClickable && userId != null) {
                addLink(
                    LinkAnnotation.Clickable("mention:$userId") { onMentionClick(userId) },
                    start,
                    end,
                )
            }
        }
    }
}
