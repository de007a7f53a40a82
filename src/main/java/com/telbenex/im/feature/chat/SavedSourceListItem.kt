/*
 * Builds one row of a lazy saved-source list. The class holds the list and the view model, and its
 * invoke looks up a source by index and fills a Material 3 ListItem from three private text
 * helpers. A click passes that source to the view model, so the row keeps no state of its own.
 */
package com.telbenex.im.feature.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.telbenex.im.domain.model.SavedSource
import com.telbenex.im.feature.saved.SavedChatSearchViewModel

/**
 * Row of the saved-source list: headline, supporting and trailing content for
 * one [SavedSource]; clicking the row hands the source to [savedSearchModel].
 */
internal class SavedSourceListItem(
    private val items: List<SavedSource>,
    private val savedSearchModel: SavedChatSearchViewModel,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index must lie within items, or this throws IndexOutOfBoundsException.
        val source = items[index]
        ListItem(
            headlineContent = { SavedSourceHeadline(source) },
            modifier = Modifier.clickable { savedSearchModel.source(source) },
            supportingContent = { SavedSourceSupporting(source) },
            trailingContent = { SavedSourceTrailing(source) },
        )
    }
}

/**
 * A blank or whitespace-only title falls back to the fixed label "聊天".
 */
@Composable
private fun SavedSourceHeadline(source: SavedSource) = Text(source.title.ifBlank { "聊天" }, maxLines = 1, overflow = TextOverflow.Ellipsis)

@Composable
private fun SavedSourceSupporting(source: SavedSource) = Text(source.preview, maxLines = 1, overflow = TextOverflow.Ellipsis)

/**
 * A count of 3 shows as "3 条"; unlike the other two helpers, this text is not limited to one line.
 */
@Composable
private fun SavedSourceTrailing(source: SavedSource) = Text("${source.count} 条", style = MaterialTheme.typography.labelSmall)
