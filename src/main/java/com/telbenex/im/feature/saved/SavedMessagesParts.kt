package com.telbenex.im.feature.saved

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.telbenex.im.core.config.ServerConfig
import com.telbenex.im.data.repository.displayLastMessage
import com.telbenex.im.domain.model.Message
import com.telbenex.im.domain.model.SavedSource
import com.telbenex.im.domain.model.savedOrigin
import com.telbenex.im.feature.chat.mediaUrl
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** What the saved browser lists: the source chats, one source's messages, or everything. */
enum class SavedBrowserMode { Sources, Messages, Global }

internal val SavedBrowserState.mode: SavedBrowserMode
    get() = when {
        category == "sources" -> SavedBrowserMode.Sources
        source != null -> SavedBrowserMode.Messages
        else -> SavedBrowserMode.Global
    }

/** The source switch: list the chats things were saved from, or go back to all items. */
internal fun savedMessagesTopBarActions(model: SavedMessagesViewModel, state: SavedBrowserState): @Composable RowScope.() -> Unit = {
    val sources = state.category == "sources"
    TextButton(onClick = { model.category(if (sources) "all" else "sources") }) { Text(if (sources) "全部" else "来源") }
}

@Composable
internal fun savedMessagesContent(
    padding: androidx.compose.foundation.layout.PaddingValues,
    model: SavedMessagesViewModel,
    state: State<SavedBrowserState>,
    gridMode: Boolean,
    grid: androidx.compose.foundation.lazy.grid.LazyGridState,
    owner: Long,
    list: androidx.compose.foundation.lazy.LazyListState,
    onOpenMessage: (String) -> Unit,
    categories: List<Pair<String, String>>,
    opening: State<Boolean>,
    actions: MutableState<Message?>,
    preview: MutableState<Message?>,
) = SavedMessagesScreenContent(model, state, gridMode, grid, owner, list, onOpenMessage, categories, opening, actions, preview)(padding)

/** Actions for one saved item: jump to it, preview media, open the chat it came from, delete. */
@Composable
internal fun ColumnScope.savedMessagesSheetContent(
    message: Message,
    onOpenMessage: (String) -> Unit,
    setAction: (Message?) -> Unit,
    setPreview: (Message?) -> Unit,
    setDelete: (Message?) -> Unit,
    openSource: (Message) -> Unit,
) {
    SheetAction("查看消息") { setAction(null); onOpenMessage(message.identity) }
    if (message.msgType in setOf("image", "video", "sticker", "file")) SheetAction("预览") { setAction(null); setPreview(message) }
    SheetAction("打开原聊天") { setAction(null); openSource(message) }
    SheetAction("删除") { setAction(null); setDelete(message) }
    SheetAction("取消") { setAction(null) }
}

@Composable
private fun SheetAction(text: String, onClick: () -> Unit) {
    TextButton(onClick = onClick, modifier = Modifier.padding(horizontal = 12.dp)) { Text(text) }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun SavedMessageCell(message: Message, owner: Long, onClick: () -> Unit, onLongClick: () -> Unit) {
    Box(
        Modifier.padding(2.dp).aspectRatio(1f).background(MaterialTheme.colorScheme.surfaceVariant)
            .combinedClickable(onClick = onClick, onLongClick = onLongClick),
        contentAlignment = Alignment.Center,
    ) {
        AsyncImage(ServerConfig.mediaUrl(message.mediaUrl()), contentDescription = savedLabel(message, owner), contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
        if (message.msgType == "video") Text("▶", color = MaterialTheme.colorScheme.surface)
    }
}

@Composable
internal fun SavedSourceRow(source: SavedSource, onClick: () -> Unit) {
    ListItem(
        headlineContent = { Text(source.title.ifBlank { "原聊天" }, maxLines = 1) },
        supportingContent = { Text(source.preview, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        trailingContent = { Text("${source.count}") },
        modifier = Modifier.combinedClickableCompat(onClick),
    )
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun SavedMessageRow(message: Message, owner: Long, onClick: () -> Unit, onLongClick: () -> Unit) {
    ListItem(
        headlineContent = { Text(displayLastMessage(message.msgType, message.payload), maxLines = 2, overflow = TextOverflow.Ellipsis) },
        supportingContent = { Text("${savedLabel(message, owner)} · ${SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault()).format(Date(message.timestamp))}", maxLines = 1) },
        modifier = Modifier.combinedClickable(onClick = onClick, onLongClick = onLongClick),
    )
}

/** The sender of a forwarded item, "收藏" when unnamed, "我的笔记" for one's own notes. */
private fun savedLabel(message: Message, owner: Long): String =
    message.savedOrigin(owner)?.senderName?.ifBlank { "收藏" } ?: "我的笔记"

@OptIn(ExperimentalFoundationApi::class)
private fun Modifier.combinedClickableCompat(onClick: () -> Unit) = combinedClickable(onClick = onClick)
