/*
 * Shows items grouped under section and letter headers, with an optional alphabet bar at the end
 * edge that jumps the list to a letter. The first overload turns raw items into rows with
 * buildIndexedContactRows and passes them to the second, which draws them. While the bar is
 * pressed, its drag state drives a highlighted letter and a popup, and the letter is cleared 200
 * ms after release by a cancellable job. When no Entry row exists, only the header and the
 * optional empty text are shown.
 */
package com.telbenex.im.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun <T : Any> IndexedContactList(
    items: List<T>,
    nameSelector: (T) -> String,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(0.dp),
    emptyText: String? = null,
    showIndexBar: Boolean = true,
    header: @Composable () -> Unit = {},
    sectionHeader: @Composable (String) -> Unit = {},
    letterHeader: @Composable (String) -> Unit = {},
    itemContent: @Composable (item: T, displayName: String) -> Unit,
) {
    // The rows are keyed only on items, so passing a new nameSelector with an equal list reuses
    // the old rows and does not rebuild them.
    val rows = remember(items) {
        buildIndexedContactRows(items, nameSelector)
    }
    IndexedContactList(
        rows = rows,
        modifier = modifier,
        contentPadding = contentPadding,
        emptyText = emptyText,
        showIndexBar = showIndexBar,
        header = header,
        sectionHeader = sectionHeader,
        letterHeader = letterHeader,
        itemContent = itemContent,
    )
}

@Composable
fun <T : Any> IndexedContactList(
    rows: IndexedContactRows<T>,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(0.dp),
    emptyText: String? = null,
    showIndexBar: Boolean = true,
    header: @Composable () -> Unit = {},
    sectionHeader: @Composable (String) -> Unit = {},
    letterHeader: @Composable (String) -> Unit = {},
    itemContent: @Composable (item: T, displayName: String) -> Unit,
) {
    // Header rows alone count as empty. For example, a single SectionHeader with no entries shows
    // the empty state instead of the list.
    val hasEntries = rows.items.any { it is IndexedContactItem.Entry<T> }
    if (!hasEntries) {
        Column(
            modifier = modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            header()
            if (emptyText != null) {
                EmptyState(title = emptyText, modifier = Modifier.fillMaxSize())
            }
        }
        // Returning here skips the remembered list state and scope below. Going from empty to
        // non-empty therefore starts the list scrolled to the top again.
        return
    }

    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    var activeLetter by remember { mutableStateOf<String?>(null) }
    var isDragging by remember { mutableStateOf(false) }
    // Holds the pending clear of activeLetter so that a later press change can cancel it.
    var resetJob by remember { mutableStateOf<Job?>(null) }

    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        header()
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart,
        ) {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = listState,
                contentPadding = contentPadding,
            ) {
                // Each row becomes exactly one lazy item, so a row's position in rows.items equals
                // its item index, which the index bar relies on when scrolling. Adding the row
                // index to each key keeps keys unique even when titles, letters or entries repeat.
                rows.items.forEachIndexed { index, row ->
                    when (row) {
                        is IndexedContactItem.SectionHeader -> item(key = "section-$index-${row.title}") {
                            sectionHeader(row.title)
                        }
                        is IndexedContactItem.LetterHeader -> item(key = "letter-$index-${row.letter}") {
                            letterHeader(row.letter)
                        }
                        is IndexedContactItem.Entry -> item(key = "entry-$index-${indexedEntryKey(row.value)}") {
                            itemContent(row.value, row.displayName)
                        }
                    }
                }
            }

            // The bar is hidden when it is disabled or when the rows offer no index letters.
            if (showIndexBar && rows.indexLetters.isNotEmpty()) {
                AlphabetIndexBar(
                    letters = rows.indexLetters,
                    selected = activeLetter,
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .padding(end = 4.dp),
                    pressed = isDragging,
                    popupLetter = if (isDragging) activeLetter else null,
                    onLetterSelected = { letter ->
                        activeLetter = letter
                        rows.firstIndexByLetter[letter]?.let { index ->
                            scope.launch {
                                // scrollToItem jumps straight to the item without animating, which
                                // keeps up with fast drags across the bar. A letter with no entry
                                // in firstIndexByLetter is still highlighted but does not scroll.
                                listState.scrollToItem(index)
                            }
                        }
                    },
                    onPressStateChange = { dragging ->
                        isDragging = dragging
                        resetJob?.cancel()
                        if (!dragging) {
                            // Keep the highlighted letter briefly after the drag ends
                            resetJob = scope.launch {
                                delay(200)
                                activeLetter = null
                            }
                        }
                    },
                )
            }
        }
    }
}

/**
 * Keys simple values by their text, so 42 at row 3 gives the item key "entry-3-entry-42". Other
 * values use their class name and hashCode, so equal objects share a key part.
 */
private fun indexedEntryKey(value: Any?): String {
    return when (value) {
        null -> "entry-null"
        is Number, is Char, is String, is Boolean -> "entry-$value"
        else -> "entry-${value.javaClass.name}-${value.hashCode()}"
    }
}
