/*
 * Finds emoji clusters in message text and picks a display size for messages made only of emoji.
 * messageEmojiRanges walks the text one code point at a time. It accepts keycap sequences, and
 * emoji bases together with their selectors, skin-tone modifiers, tag characters and joined parts.
 * countPureMessageEmoji returns the number of ranges only when nothing but whitespace lies around
 * them, and messageEmojiSizing maps that number to a font size, line height and large flag.
 */
package com.telbenex.im.feature.chat

/**
 * Ranges use UTF-16 indices with exclusive ends and come in ascending order without overlap,
 * because index only moves forward to end. A cluster that is scanned but rejected is still skipped
 * as a whole. Example: "a👍🏽" gives one range, 1..5, holding the base U+1F44D and the modifier
 * U+1F3FD at two chars each.
 */
fun messageEmojiRanges(text: String): List<MessageEmojiRange> {
    val ranges = mutableListOf<MessageEmojiRange>()
    var index = 0
    while (index < text.length) {
        val codePoint = text.codePointAt(index)
        val charCount = Character.charCount(codePoint)
        var end = index + charCount
        // Keycap sequences: digit, '#' or '*', optional U+FE0F, then U+20E3.
        val consumed = if (codePoint in 0x30..0x39 || codePoint == 0x23 || codePoint == 0x2A) {
            var keycapEnd = end
            // U+FE0F is a single UTF-16 char, so adding 1 is exact. Without a following U+20E3,
            // the bare digit, '#' or '*' is skipped.
            if (keycapEnd < text.length && text.codePointAt(keycapEnd) == 0xFE0F) keycapEnd += 1
            if (keycapEnd < text.length && text.codePointAt(keycapEnd) == 0x20E3) {
                end = keycapEnd + 1
                true
            } else false
        } else if (isMessageEmojiBase(codePoint)) {
            // A pair of regional indicators forms a flag.
            if (codePoint in 0x1F1E6..0x1F1FF && end < text.length) {
                val next = text.codePointAt(end)
                if (next in 0x1F1E6..0x1F1FF) end += Character.charCount(next)
            }
            var decorated = true
            while (end < text.length) {
                val next = text.codePointAt(end)
                when {
                    next == 0xFE0F || next == 0xFE0E || next == 0x20E3 -> {
                        end += Character.charCount(next)
                    }
                    next in 0x1F3FB..0x1F3FF -> {
                        end += Character.charCount(next)
                    }
                    next in 0xE0020..0xE007F -> {
                        end += Character.charCount(next)
                    }
                    next == 0x200D -> {
                        // U+200D is one char. The code point after it is always absorbed, and if
                        // that code point is not an emoji base the whole cluster is rejected.
                        end += 1
                        // A trailing joiner invalidates the sequence.
                        if (end == text.length) {
                            decorated = false
                            break
                        }
                        val joined = text.codePointAt(end)
                        decorated = (decorated && isMessageEmojiBase(joined))
                        end += Character.charCount(joined)
                    }
                    isCombiningMark(next) -> {
                        end += Character.charCount(next)
                        // A combining mark keeps the scan going but rejects the cluster.
                        decorated = false
                    }
                    else -> break
                }
            }
            decorated
        } else false
        if (consumed) {
            ranges += MessageEmojiRange(index, end, text.substring(index, end))
        }
        index = end
    }
    return ranges
}

fun countPureMessageEmoji(text: String): Int {
    val ranges = messageEmojiRanges(text)
    var cursor = 0
    for (range in ranges) {
        if (text.substring(cursor, range.start).isNotBlank()) return 0
        cursor = range.end
    }
    if (text.substring(cursor).isNotBlank()) return 0
    return ranges.size
}

/**
 * A count of 0 or below, which countPureMessageEmoji returns for mixed text, falls through to the
 * plain text size.
 */
fun messageEmojiSizing(count: Int): MessageEmojiSizing = when (count) {
    1 -> MessageEmojiSizing(fontSize = 48, lineHeight = 58, large = true)
    2, 3 -> MessageEmojiSizing(fontSize = 36, lineHeight = 44, large = true)
    in 4..Int.MAX_VALUE -> MessageEmojiSizing(fontSize = 24, lineHeight = 30, large = false)
    else -> MessageEmojiSizing(fontSize = 15, lineHeight = 22, large = false)
}

private fun isCombiningMark(code: Int): Boolean =
    when (Character.getType(code)) {
        Character.NON_SPACING_MARK.toInt(),
        Character.COMBINING_SPACING_MARK.toInt(),
        Character.ENCLOSING_MARK.toInt() -> true
        else -> false
    }

private fun isMessageEmojiBase(code: Int): Boolean =
    code in 0x1F000..0x1FAFF ||
        code in 0x2600..0x27BF ||
        code == 0x231A || code == 0x231B ||
        code in 0x23E9..0x23F3 ||
        code in 0x23F8..0x23FA ||
        code == 0x2B50 || code == 0x2B55 ||
        code == 0x2B1B || code == 0x2B1C ||
        code in 0x2194..0x2199 ||
        code == 0x21A9 || code == 0x21AA ||
        code == 0x2934 || code == 0x2935 ||
        code == 0x3030 || code == 0x303D ||
        code == 0x3297 || code == 0x3299
