/*
 * Renders the saved-messages browser from one state snapshot: a search field, a row of category
 * chips, a button to leave a source filter, a progress bar, a retry button, empty-state text, and
 * then either a grid of message cells or a list of sources followed by message rows. Every value
 * is read through state.value, so the layout redraws when that state changes. User input goes to
 * the view model (query, category, source, more, reload) instead of changing anything here. The
 * caller owns the scroll states and the actions and preview holders that taps write into.
 */
package com.telbenex.im.feature.saved

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telbenex.im.domain.model.Message
import com.telbenex.im.domain.model.SavedSource
import com.telbenex.im.ui.feedback.MessageEffect

/**
 * Every dependency comes in through the constructor, and the class keeps no state of its own, so
 * invoke only lays out the screen.
 */
internal class SavedMessagesScreenContent(
    private val model: SavedMessagesViewModel,
    private val state: State<SavedBrowserState>,
    private val gridMode: Boolean,
    private val grid: LazyGridState,
    private val owner: Long,
    private val list: LazyListState,
    private val onOpenMessage: (String) -> Unit,
    private val categories: List<Pair<String, String>>,
    private val opening: State<Boolean>,
    private val actions: MutableState<Message?>,
    private val preview: MutableState<Message?>,
) {
    @Composable
    operator fun invoke(padding: PaddingValues) {
        Column(
            modifier = Modifier.fillMaxSize().padding(padding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The field shows state.keyword and sends each edit to model.query, so the text
            // changes only after the model updates the state.
            OutlinedTextField(
                value = state.value.keyword,
                onValueChange = model::query,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                placeholder = {
                    Text(
                        when (state.value.mode) {
                            SavedBrowserMode.Sources -> "搜索收藏来源"
                            SavedBrowserMode.Messages -> "搜索收藏内容"
                            SavedBrowserMode.Global -> "搜索全部收藏"
                        },
                    )
                },
                trailingIcon = {
                    if (state.value.keyword.isNotEmpty()) {
                        // The clear button appears only while the keyword is non-empty, and it
                        // clears through the same query path.
                        TextButton(onClick = { model.query("") }) { Text("清除") }
                    }
                },
                singleLine = true,
            )
            LazyRow(
                contentPadding = PaddingValues(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Each pair is used as (id, label): first is compared with state.category and
                // second is shown on the chip.
                items(categories.size) { index ->
                    val category = categories[index]
                    FilterChip(
                        selected = state.value.category == category.first,
                        onClick = { model.category(if (state.value.category != category.first) category.first else "all") },
                        label = { Text(category.second) },
                    )
                }
            }
            // Shown only while the list is narrowed to one source, and source(null) removes that
            // filter.
            if (state.value.source != null) {
                TextButton(onClick = { model.source(null) }) { Text("查看全部收藏") }
            }
            // The bar shows while the list is loading or while the caller's opening flag is true.
            if (state.value.loading || opening.value) LinearProgressIndicator(Modifier.fillMaxWidth())
            MessageEffect(state.value.error)
            if (state.value.error != null) {
                // If a next cursor exists and items are already loaded, the failed request was a
                // later page, so more() is retried; otherwise reload() starts over.
                TextButton(onClick = { if (state.value.next != null && state.value.items.isNotEmpty()) model.more() else model.reload() }) { Text("重试") }
            }
            // The empty message needs loading off, no error, and both items and sources empty, and
            // its text depends on whether the keyword is blank.
            if (!state.value.loading && state.value.error == null && state.value.items.isEmpty() && state.value.sources.isEmpty()) {
                Text(
                    if (state.value.keyword.isBlank()) "暂无收藏，可在聊天中长按消息收藏，或给自己发送笔记。" else "没有找到匹配的收藏",
                    Modifier.padding(24.dp),
                )
            }
            if (gridMode) {
                // The adaptive cells fit as many columns of at least 110dp as the width allows,
                // e.g. 344dp usable width gives 3 columns. weight(1f) gives the grid the column's
                // remaining height.
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(110.dp),
                    modifier = Modifier.weight(1f),
                    state = grid,
                    contentPadding = PaddingValues(8.dp),
                ) {
                    // Identities are used as lazy keys, so each message in items must have a
                    // unique identity.
                    items(state.value.items, key = { it.identity }) { message ->
                        SavedMessageCell(
                            message = message,
                            owner = owner,
                            onClick = { preview.value = message },
                            onLongClick = { actions.value = message },
                        )
                    }
                    // The load-more footer spans the full grid row, so it sits below every cell.
                    item(span = { GridItemSpan(maxLineSpan) }) { SavedMessagesLoadMore(model, state).Content() }
                }
            } else {
                LazyColumn(Modifier.weight(1f), state = list) {
                    // The "source:" prefix keeps source keys apart from message identity keys in
                    // the same list.
                    items(state.value.sources, key = { source: SavedSource -> "source:" + source.convId }) { source ->
                        SavedSourceRow(
                            source = source,
                            onClick = { model.source(source) },
                        )
                    }
                    items(state.value.items, key = { it.identity }) { message ->
                        SavedMessageRow(
                            message = message,
                            owner = owner,
                            onClick = { onOpenMessage(message.identity) },
                            onLongClick = { actions.value = message },
                        )
                    }
                    // The footer comes after both the sources and the messages.
                    item { SavedMessagesLoadMore(model, state).Content() }
                }
            }
        }
    }
}
