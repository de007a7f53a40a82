/*
 * Renders a one-line, tappable notice strip for a chat screen, and draws nothing when the notice
 * is blank once whitespace is collapsed. The whole surface forwards taps to onClick. The row sits
 * between a heavier translucent top divider and a thinner bottom one. Text turns black on light
 * surfaces and keeps onSurface otherwise.
 */
package com.telbenex.im.feature.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
fun GroupNoticeBanner(
    notice: String,
    onClick: () -> Unit
) {
    // Every run of whitespace, newlines included, becomes one space before trimming, so "  a\n\n b
    // " gives "a b" and fits the single line; remember keys on notice so the regex reruns only
    // when it changes.
    val text = remember(notice) { notice.replace(Regex("\\s+"), " ").trim() }
    // Returning before Surface means a whitespace-only notice takes no space at all rather than
    // showing an empty bar.
    if (text.isBlank()) return
    // Luminance above 0.5 counts as light: a white surface (1.0) gets Black text, while a dark
    // surface near 0.05 keeps onSurface.
    val surfaceIsLight = MaterialTheme.colorScheme.surface.luminance() > 0.5f
    val contentColor = if (surfaceIsLight) Color.Black else MaterialTheme.colorScheme.onSurface
    Surface(
        color = MaterialTheme.colorScheme.surface,
        modifier = Modifier
            .fillMaxWidth(),
        onClick = onClick,
        tonalElevation = 0.dp
    ) {
        Column {
            HorizontalDivider(
                color = MaterialTheme.colorScheme.outline.copy(alpha = 0.45f),
                thickness = 1.dp
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The leading icon has no content description and is tinted primary, unlike the
                // trailing arrow, which keeps the default tint.
                Icon(imageVector = Icons.Filled.Campaign, contentDescription = null, modifier = Modifier.size(19.dp), tint = MaterialTheme.colorScheme.primary)
                Text(text = "群公告", color = contentColor, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Medium)
                // weight(1f) gives the notice whatever width the label and both icons leave, and
                // the ellipsis cuts it at one line.
                Text(text = text, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis, color = contentColor, style = MaterialTheme.typography.bodySmall)
                Icon(imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = "查看完整群公告", modifier = Modifier.size(18.dp))
            }
            HorizontalDivider(
                color = MaterialTheme.colorScheme.outlineVariant,
                thickness = 0.5.dp
            )
        }
    }
}
