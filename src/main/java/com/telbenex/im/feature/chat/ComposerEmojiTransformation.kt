/*
 * Styles emoji runs in the message composer with a bundled font without changing the text. The
 * composable loads the font once per context and builds the transformation, or falls back to no
 * transformation. The transformation then styles each emoji range that has artwork.
 */
package com.telbenex.im.feature.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.sp
import androidx.core.content.res.ResourcesCompat
import com.telbenex.im.R
import com.telbenex.im.core.log.AppFileLogger

class ComposerEmojiTransformation(
    private val emojiFont: FontFamily,
) : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val transformed = buildAnnotatedString {
            append(text)
            messageEmojiRanges(text.text).forEach { range ->
                if (emojiArtworkResource(range.value) != null) {
                    addStyle(
                        SpanStyle(fontSize = 20.sp, fontFamily = emojiFont),
                        range.start,
                        range.end,
                    )
                }
            }
        }
        // Identity mapping holds because only styles are added, so positions are unchanged and
        // cursor offsets need no translation.
        return TransformedText(transformed, OffsetMapping.Identity)
    }
}

@Composable
fun rememberComposerEmojiTransformation(): VisualTransformation {
    val context = LocalContext.current
    return remember(context) {
        try {
            ResourcesCompat.getFont(context, R.font.telbenex_composer_emoji)
                ?.let { typeface -> ComposerEmojiTransformation(FontFamily(typeface)) }
                ?: VisualTransformation.None
        } catch (error: Exception) {
            AppFileLogger.w("Emoji", "Composer emoji font unavailable; using system font", error)
            VisualTransformation.None
        }
    }
}
