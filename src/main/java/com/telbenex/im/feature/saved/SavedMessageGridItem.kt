/*
 * Renders one saved message as a grid cell: the message body on a tinted surface, a one-line
 * origin label, and an action button. Tapping the cell calls openPreview with the preview state. A
 * long press or the button calls openActions with the actions state.
 */
package com.telbenex.im.feature.saved

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telbenex.im.domain.model.Message
import com.telbenex.im.domain.model.savedOrigin

/**
 * Holds the messages and the two mutable states handed to the click helpers; owner is passed to
 * savedOrigin to build the label.
 */
internal class SavedMessageGridItem(
    private val messages: List<Message>,
    private val actions: MutableState<Message?>,
    private val preview: MutableState<MediaInfo?>,
    private val owner: Long,
) {
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    fun LazyGridItemScope.Content(index: Int) {
        // The index must lie within messages, or this throws IndexOutOfBoundsException.
        val message = messages[index]
        // Keyed on message, so the same lambda instance survives recomposition until the message
        // at this index changes.
        val onLongClick = remember(message) { { openActions(message, actions) } }
        val onClick = remember(message) { { openPreview(message, preview) } }
        Column(Modifier.padding(4.dp).combinedClickable(onClick = onClick, onLongClick = onLongClick), Arrangement.Top, Alignment.Start) {
            Surface(color = MaterialTheme.colorScheme.surfaceVariant) {
                SavedMessageBody(message)
            }
            val origin = savedOrigin(message, owner)
            // A null origin or a null senderName falls back to "我的笔记", a blank name such as " "
            // becomes "收藏", and any other name is shown as is.
            val label = origin?.senderName?.ifBlank { "收藏" } ?: "我的笔记"
            Text(label, maxLines = 1, style = MaterialTheme.typography.labelSmall)
            // Opens the same actions as a long press on the cell.
            val onButtonClick = remember(message) { { openActions(message, actions) } }
            TextButton(onClick = onButtonClick) { Text("操作") }
        }
    }
}
