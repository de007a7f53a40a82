/*
 * Renders a user name with an optional small red status tag to its right. AccountStatusName lays
 * the name and the tag out in a row, and AccountStatusTag draws nothing for a null or blank tag,
 * so the row then holds only the name.
 */
package com.telbenex.im.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun AccountStatusTag(text: String?) {
    // Null, empty and whitespace-only tags produce no composable at all.
    if (text.isNullOrBlank()) return
    val scheme = MaterialTheme.colorScheme
    // Dark theme is inferred from the surface colour: a surface luminance below 0.5, such as a
    // near-black surface, picks the lighter red.
    val darkMode = scheme.surface.luminance() < 0.5f
    val color = if (darkMode) Color(0xFFFF8A80) else Color(0xFFC62828)
    // The background is the same red at 12% alpha, so the tint follows the theme choice made
    // above.
    Text(
        text = text,
        modifier = Modifier
            .background(color.copy(alpha = 0.12f), RoundedCornerShape(3.dp))
            .padding(horizontal = 3.dp, vertical = 1.dp),
        color = color,
        fontSize = 9.sp,
        fontWeight = FontWeight.Medium,
        lineHeight = 10.sp,
        maxLines = 1,
        style = MaterialTheme.typography.labelSmall.copy(
            platformStyle = PlatformTextStyle(includeFontPadding = false),
        ),
    )
}

@Composable
fun AccountStatusName(
    text: String,
    tag: String?,
    modifier: Modifier = Modifier,
    style: TextStyle = MaterialTheme.typography.bodyMedium,
    color: Color = MaterialTheme.colorScheme.onSurface,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    maxLines: Int = 1,
    overflow: TextOverflow = TextOverflow.Ellipsis,
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = text,
            modifier = Modifier.weight(1f, fill = false),
            color = color,
            fontSize = fontSize,
            fontWeight = fontWeight,
            overflow = overflow,
            maxLines = maxLines,
            style = style,
        )
        AccountStatusTag(tag)
    }
}
