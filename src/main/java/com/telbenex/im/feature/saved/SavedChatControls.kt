/*
 * Renders the top bar and status area of a saved-messages screen from one SavedChatSearchState,
 * sending every user action out through callbacks instead of changing the state itself.
 * SavedChatTopBar switches between a title row and an inline search field based on
 * state.searching. It also offers a category dropdown whose keys go to the category callback and,
 * while a filter is active outside search, shows a summary row with a label and a count.
 * SavedChatSearchStatus reads the same state to show retry, load-more, empty-result text and a
 * jump to sources. The caller owns the state and must pass back updated values for either
 * composable to change.
 */
package com.telbenex.im.feature.saved

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsTopHeight
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.telbenex.im.ui.feedback.MessageEffect

/**
 * Each pair is a key and a label: the key is sent to the category callback and the label is shown.
 * The summary row also looks labels up here by key, so a key not in this list, such as "sources",
 * gives an empty label.
 */
private val savedCategories = listOf("all" to "全部", "text" to "文字", "image" to "图片", "video" to "视频", "file" to "文件", "link" to "链接", "voice" to "语音", "sticker" to "贴纸")

@Composable
fun SavedChatTopBar(state: SavedChatSearchState, back: () -> Unit, search: () -> Unit, query: (String) -> Unit, category: (String) -> Unit, close: () -> Unit) {
    // Open flag for the category dropdown, kept across recompositions by remember; it is the only
    // state this composable owns.
    val categoryMenu = remember { mutableStateOf(false) }
    val focusRequester = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current
    // Keyed on searching, so focus is requested each time search turns on, which brings the cursor
    // into the new field; turning search off reruns the effect, but it does nothing.
    LaunchedEffect(state.searching) {
        if (state.searching) focusRequester.requestFocus()
    }
    Surface {
        Column {
            Spacer(Modifier.windowInsetsTopHeight(WindowInsets.statusBars))
            Row(Modifier.fillMaxWidth().heightIn(min = 52.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = back) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
                if (state.searching) {
                    // The field is controlled: it shows state.keyword and only reports edits
                    // through query, so typed text appears only once the caller writes it back
                    // into the state.
                    BasicTextField(
                        value = state.keyword,
                        onValueChange = query,
                        modifier = Modifier.weight(1f).padding(vertical = 6.dp).focusRequester(focusRequester),
                        singleLine = true,
                        textStyle = MaterialTheme.typography.bodyMedium.copy(color = MaterialTheme.colorScheme.onSurface),
                        cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                        keyboardActions = KeyboardActions(onSearch = { keyboardController?.hide() }),
                        decorationBox = { innerTextField ->
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Box(Modifier.weight(1f)) {
                                    // The placeholder sits under innerTextField in the same Box
                                    // and is drawn only while the keyword is empty.
                                    if (state.keyword.isEmpty()) Text("搜索我的收藏", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                                    innerTextField()
                                }
                                // This is the same close callback used to leave a filter, so the
                                // caller decides what closing search resets.
                                IconButton(onClick = close) { Icon(Icons.Filled.Close, contentDescription = "关闭搜索") }
                            }
                        },
                    )
                } else {
                    Text("我的收藏", fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
                }
                // The keyboard is hidden before the menu opens so it does not overlap the
                // dropdown. Picking an entry reports its key and closes the menu, while dismissing
                // only closes it.
                Box(contentAlignment = Alignment.TopStart) { IconButton(onClick = { keyboardController?.hide(); categoryMenu.value = true }) { Icon(Icons.AutoMirrored.Filled.List, contentDescription = "分类") }; DropdownMenu(expanded = categoryMenu.value, onDismissRequest = { categoryMenu.value = false }, containerColor = MaterialTheme.colorScheme.surface, tonalElevation = 0.dp) { savedCategories.forEach { (key, label) -> DropdownMenuItem(text = { Text(label) }, onClick = { category(key); categoryMenu.value = false }) } } }
                if (!state.searching) IconButton(onClick = search) { Icon(Icons.Filled.Search, contentDescription = "搜索收藏") }
            }
            if (state.active && !state.searching) {
                Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    // A selected source's title wins. Otherwise the label paired with the category
                    // key is shown, e.g. category "video" shows the label paired with "video", and
                    // an unknown key shows an empty text.
                    Text(text = state.source?.title ?: savedCategories.firstOrNull { it.first == state.category }?.second.orEmpty(), modifier = Modifier.weight(1f), style = MaterialTheme.typography.labelMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // In the "sources" category the count is of sources, otherwise of messages in
                    // state, which is only what has been loaded so far.
                    val count = if (state.category == "sources") { "${state.sources.size} 个来源" } else { "${state.messages.size} 条消息" }
                    Text(count, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
                    if (!state.searching) { IconButton(onClick = close) { Icon(Icons.Filled.Close, contentDescription = "退出过滤") } } else { Spacer(Modifier.width(12.dp).height(32.dp)) }
                }
            }
        }
    }
}

@Composable
fun SavedChatSearchStatus(state: SavedChatSearchState, retry: () -> Unit, more: () -> Unit, sources: () -> Unit) {
    // Nothing is drawn while neither a filter nor a search is active.
    if (!state.active) return
    // In search mode only bare buttons are emitted, with no Surface and no empty-result text, and
    // load-more is hidden rather than disabled while loading.
    if (state.searching) {
        MessageEffect(state.error)
        if (state.error != null) TextButton(onClick = retry) { Text("重试") }
        if (state.next != null && !state.loading) TextButton(onClick = more) { Text("加载更多") }
        return
    }
    Surface {
        Column(Modifier.fillMaxWidth()) {
            MessageEffect(state.error)
            if (state.error != null) {
                TextButton(onClick = retry) { Text("重试") }
            } else if (!state.loading && state.messages.isEmpty() && state.sources.isEmpty()) {
                Text(if (state.keyword.isBlank()) "暂无此类收藏" else "没有找到匹配的收藏", Modifier.padding(16.dp), style = MaterialTheme.typography.bodyMedium)
            }
            // Shown whenever a next cursor exists and there is no error, but disabled during a
            // load, so it cannot be tapped again until that load finishes.
            if (state.next != null && state.error == null) TextButton(onClick = more, enabled = !state.loading) { Text("加载更多") }
            // From a category or one source's messages back to the list of sources.
            if (state.category != "sources") TextButton(onClick = sources) { Text("来源") }
        }
    }
}
