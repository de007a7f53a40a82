/*
 * Edits or creates a chat folder: a name plus a set of selected conversation ids, picked from a
 * searchable, tab-filtered list. All edit state is held locally and keyed by the folder id, so
 * opening a different folder starts fresh, while recompositions for the same id keep the user's
 * edits. The screen never writes anything itself; it passes the name and the selected ids to save,
 * and it calls delete, dismiss and useLatest, while the caller feeds back busy and error. While
 * busy, most inputs are disabled, and back and dialog dismissal are ignored.
 */
package com.telbenex.im.feature.folders

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.TextFieldDefaults
import com.telbenex.im.ui.components.TelbenexAvatar
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.telbenex.im.domain.model.ChatFolder
import com.telbenex.im.domain.model.Conversation
import com.telbenex.im.ui.components.TelbenexAlertDialog
import com.telbenex.im.ui.components.TelbenexTopBar
import com.telbenex.im.ui.feedback.MessageEffect

/**
 * Selected ids need not appear in conversations; ids that are absent are listed in their own
 * removable section so they are not silently kept. friendIds narrows the contacts tab.
 */
@Composable
fun FolderEditorScreen(
    folder: ChatFolder?,
    conversations: List<Conversation>,
    ownerUid: Long,
    busy: Boolean,
    error: String?,
    dismiss: () -> Unit,
    useLatest: () -> Unit,
    save: (String, List<Long>) -> Unit,
    delete: () -> Unit,
    friendIds: Set<Long>
) {
    var confirmDelete by remember(folder?.id) { mutableStateOf(false) }
    // The name starts from the folder's current name, or empty for a new folder.
    var name by remember(folder?.id) { mutableStateOf(folder?.name ?: "") }
    // A set, so toggling a conversation twice cannot duplicate its id; it becomes a list only when
    // passed to save.
    var selected by remember(folder?.id) {
        mutableStateOf(folder?.conversationIds?.toSet() ?: emptySet())
    }
    var keyword by remember(folder?.id) { mutableStateOf("") }
    // Tab index: 0 shows all, 1 shows contacts and 2 shows groups, matching the TabRow labels in
    // order.
    var category by remember(folder?.id) { mutableIntStateOf(0) }
    // Counts code points of the trimmed name, not UTF-16 chars, so an emoji counts once: " ab😀 "
    // trims to 4 chars but counts 3.
    val realLength = name.trim().codePointCount(0, name.trim().length)
    // The trimmed keyword is matched against titles without regard to case, and the tab filter is
    // then applied on top of it.
    val visible = conversations.filter {
        it.title.contains(keyword.trim(), ignoreCase = true) && when (category) {
            // Contacts are conversations of type 1 whose targetId is in friendIds; other type-1
            // conversations are left out of this tab.
            1 -> it.type == 1 && friendIds.contains(it.targetId)
            2 -> it.isGroup
            else -> true
        }
    }
    // Hidden selections are shown only when no tab or search filter is active, since a filter
    // could not say whether they would match.
    val showSelectedHidden = category == 0 && keyword.isBlank()
    val loadedIds = conversations.map { it.convId }.toSet()
    // Selected conversations that are not among the loaded ones
    val hidden = selected - loadedIds
    // Ignoring back while busy keeps a save or delete in flight from losing its screen.
    BackHandler { if (!busy) dismiss() }
    // Save needs a trimmed name of 1 to MaxNameLength code points and at most 1000 selected ids.
    // It sends the untrimmed name. The delete bar appears only when editing an existing folder.
    Scaffold(topBar = { TelbenexTopBar("", if (folder == null) "新建聊天文件夹" else "编辑聊天文件夹", dismiss, Modifier, { TextButton({ save(name, selected.toList()) }, enabled = !busy && realLength in 1..ChatFolder.MaxNameLength && selected.size <= 1000, colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.primary)) { Text("保存") } }) }, bottomBar = { if (folder != null) Surface(color = MaterialTheme.colorScheme.surface) { Row(Modifier.padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) { Text("编辑共享文件夹可能影响其他设备。", Modifier.weight(1f), style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant); TextButton({ confirmDelete = true }, enabled = !busy) { Icon(Icons.Default.Delete, null); Text("删除") } } } }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).imePadding()) {
            // The field accepts over-long input but flags it as an error and shows the running
            // code-point count against the limit.
            Surface(color = MaterialTheme.colorScheme.surface) { TextField(name, { name = it }, Modifier.fillMaxWidth().padding(12.dp), enabled = !busy, singleLine = true, isError = realLength > ChatFolder.MaxNameLength, leadingIcon = { Icon(Icons.Default.Folder, null) }, placeholder = { Text("文件夹名称") }, supportingText = { Text("$realLength/${ChatFolder.MaxNameLength}") }, colors = pureTextFieldColors(), shape = bubbleShape()) }
            // The count turns to the error color above 1000, the same limit that disables save.
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) { Text("包含的聊天", Modifier.weight(1f), style = MaterialTheme.typography.labelLarge); Text("已选 ${selected.size}", style = MaterialTheme.typography.labelMedium, color = if (selected.size > 1000) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant) }
            Surface(color = MaterialTheme.colorScheme.surface) { TextField(keyword, { keyword = it }, Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp), leadingIcon = { Icon(Icons.Default.Search, null) }, placeholder = { Text("搜索已保存的聊天") }, singleLine = true, colors = pureTextFieldColors(), shape = bubbleShape()) }
            TabRow(category, containerColor = MaterialTheme.colorScheme.surface, contentColor = MaterialTheme.colorScheme.primary) { listOf("全部", "联系人", "群聊").forEachIndexed { i, t -> Tab(category == i, { category = i }, enabled = !busy, text = { Text(t) }) } }
            // Error text is passed to MessageEffect on every recomposition; how it is shown is up
            // to that component.
            MessageEffect(error)
            // The option to take the latest version appears only for an existing folder whose
            // error text contains a specific phrase about other devices.
            if (folder != null && error?.contains("其他设备") == true) TextButton(onClick = useLatest, enabled = !busy) { Text("使用最新版本") }
            // The empty message is shown only when nothing would be listed at all, hidden
            // selections included; its wording depends on the keyword, then on the tab. Hidden
            // rows get string keys prefixed "hidden-", which cannot clash with the Long convId
            // keys of the visible rows. Visible rows must have distinct convIds, or the lazy list
            // rejects the duplicate key. While busy, only already-selected rows stay clickable, so
            // they can still be unselected. The last row gets bottom space instead of a divider.
            if (visible.isEmpty() && !(showSelectedHidden && hidden.isNotEmpty())) Box(Modifier.weight(1f).fillMaxWidth(), Alignment.Center) { Text(if (keyword.isNotBlank()) "没有找到匹配的结果" else when (category) { 1 -> "暂无可选好友"; 2 -> "暂无可选群聊"; else -> "暂无聊天" }, color = MaterialTheme.colorScheme.onSurfaceVariant) } else Surface(Modifier.weight(1f).fillMaxWidth(), color = MaterialTheme.colorScheme.surface) { LazyColumn { if (showSelectedHidden && hidden.isNotEmpty()) { item { SectionTitle("已选但暂不可见") }; items(hidden.toList(), key = { "hidden-$it" }) { id -> Surface(Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.surfaceContainerLow) { Row(Modifier.clickable(enabled = !busy) { selected = selected - id }.padding(12.dp), verticalAlignment = Alignment.CenterVertically) { Icon(Icons.Default.Close, null, tint = MaterialTheme.colorScheme.error); Spacer(Modifier.width(38.dp)); Text("保存会话 #$id", Modifier.weight(1f), color = MaterialTheme.colorScheme.error); Text("移除", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant) } }; TelbenexDivider(Modifier.padding(start = 64.dp)) }; item { SectionTitle("可选聊天") } }; itemsIndexed(visible, key = { _, value -> value.convId }) { index, c -> val on = selected.contains(c.convId); Surface(Modifier.fillMaxWidth(), color = if (on) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface) { Row(Modifier.clickable(enabled = !busy || on) { selected = if (on) selected - c.convId else selected + c.convId }.padding(12.dp), verticalAlignment = Alignment.CenterVertically) { Checkbox(on, enabled = !busy || on, onCheckedChange = { selected = if (it) selected + c.convId else selected - c.convId }); Spacer(Modifier.width(8.dp)); Avatar(c.title, c.avatarKey, Modifier.size(38.dp)); Spacer(Modifier.width(12.dp)); Column(Modifier.weight(1f)) { Text(c.title, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis, color = MaterialTheme.colorScheme.onSurface) }; if (on) Icon(Icons.Default.Check, "已选择", tint = MaterialTheme.colorScheme.primary) } }; if (index == visible.lastIndex) Spacer(Modifier.height(24.dp)) else TelbenexDivider(Modifier.padding(start = 100.dp)) } } } } }
    // Rendered outside the Scaffold so it overlays the whole screen. It closes only through its
    // cancel or dismiss paths, never by itself after delete, so the caller must leave the screen
    // or clear it.
    if (confirmDelete && folder != null) TelbenexAlertDialog({ if (!busy) confirmDelete = false }, confirmButton = { TextButton(delete, enabled = !busy, colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error)) { Text(if (busy) "删除中…" else "删除") } }, dismissButton = { TextButton({ confirmDelete = false }, enabled = !busy) { Text("取消") } }, title = { Text("删除文件夹") }, text = { Text("确定删除“${folder.name}”吗？仅删除文件夹，其中的聊天和消息仍会保留。") })
}

/** Borderless filled field: no indicator line, the surface variant as background. */
@Composable
private fun pureTextFieldColors() = TextFieldDefaults.colors(
    focusedIndicatorColor = Color.Transparent,
    unfocusedIndicatorColor = Color.Transparent,
    disabledIndicatorColor = Color.Transparent,
    focusedContainerColor = MaterialTheme.colorScheme.surfaceVariant,
    unfocusedContainerColor = MaterialTheme.colorScheme.surfaceVariant,
    disabledContainerColor = MaterialTheme.colorScheme.surfaceVariant,
)

/**
 * Shared rounded shape for the name and search fields.
 */
private fun bubbleShape() = RoundedCornerShape(18.dp)

/**
 * Hairline separator between list rows, inset by its caller's start padding.
 */
@Composable
private fun TelbenexDivider(modifier: Modifier = Modifier) =
    HorizontalDivider(modifier, thickness = 0.5.dp, color = MaterialTheme.colorScheme.outlineVariant)

/**
 * Small muted heading above the hidden and the selectable sections of the list.
 */
@Composable
private fun SectionTitle(text: String) =
    Text(text, Modifier.padding(horizontal = 16.dp, vertical = 8.dp), style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)

/**
 * Forwards to TelbenexAvatar, reordering the arguments to the avatar, modifier and title order it
 * takes.
 */
@Composable
private fun Avatar(title: String, avatar: String?, modifier: Modifier) = TelbenexAvatar(avatar, modifier, title)

/**
 * Reads the conversation's avatar field under the name the Avatar call site uses.
 */
private val Conversation.avatarKey: String? get() = avatar
