package com.telbenex.im.feature.legal

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * The small markdown the bundled documents use, one line at a time: "#" and "##" headings, "- "
 * list items and paragraphs; a blank line leaves a gap.
 */
@Composable
internal fun LegalMarkdownContent(markdown: String, modifier: Modifier = Modifier) {
    val lines = remember(markdown) { markdown.lines().map(String::trimEnd) }
    LazyColumn(modifier) {
        items(lines) { line ->
            val typography = MaterialTheme.typography
            when {
                line.isBlank() -> Spacer(Modifier.height(8.dp))
                line.startsWith("## ") -> Text(line.removePrefix("## "), style = typography.titleMedium, color = Color(0xFF111111))
                line.startsWith("# ") -> Text(line.removePrefix("# "), style = typography.headlineSmall, color = Color(0xFF111111))
                line.startsWith("- ") -> Text("• " + line.removePrefix("- "), style = typography.bodyMedium, color = Color(0xFF333333))
                else -> Text(line, style = typography.bodyMedium, color = Color(0xFF333333))
            }
        }
    }
}
