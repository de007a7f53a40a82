/*
 * Shows the chat list: a search entry, folder tabs and a list of conversations narrowed to the
 * selected folder. Rows can be swiped or long-pressed to reveal a pin toggle, and they support a
 * multi-select mode. ChatListScreen collects state from ChatListViewModel and
 * ChatFoldersViewModel. It keeps UI-only state in remembered Compose state: the selection set, the
 * open swipe row, the selected folder and pending deletions. That state is handed to
 * ConversationRow and ActionIcon through parameters and callbacks. Selection mode has no flag of
 * its own: it is on while the selection set is non-empty, and pin and delete requests go back to
 * ChatListViewModel.
 */
package com.telbenex.im.feature.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel

import com.telbenex.im.domain.model.Conversation
import com.telbenex.im.feature.folders.ChatFolderTabs
import com.telbenex.im.feature.folders.ChatFoldersViewModel
import com.telbenex.im.ui.components.EmptyState
import com.telbenex.im.ui.components.TelbenexSearchEntry
import com.telbenex.im.ui.feedback.MessageEffect

import kotlin.math.abs

/**
 * Draws only the label text, tinted and centered on one line, inside a clickable column that is at
 * least 46dp wide.
 */
@Composable
private fun ActionIcon(
    tint: Color,
    label: String,
    onClick: () -> Unit,
) {
    // Because clickable comes before widthIn, the tap area covers the whole minimum width, even
    // for a label shorter than 46dp.
    Column(
        modifier = Modifier
            .clickable(onClick = onClick)
            .widthIn(min = 46.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(
            text = label,
            color = tint,
            fontSize = 10.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * onOpenChat receives the conversation id, the peer uid, whether the type equals "group", and the
 * display name. onOpenSystemNotify receives the conversation id.
 */
@Composable
fun ChatListScreen(
    viewModel: ChatListViewModel,
    onOpenChat: (Long, Long, Boolean, String?) -> Unit,
    onOpenGlobalSearch: () -> Unit,
    onOpenSystemNotify: (Long) -> Unit,
    onManageFolders: () -> Unit,
) {
    val state by viewModel.uiState.collectAsState()
    // This value is handed to every row as token, so a new revision gives each row a changed
    // input.
    val draftRevision by viewModel.draftRevision.collectAsState()
    var selected by remember { mutableStateOf(setOf<Long>()) }
    // Nothing else marks edit mode. Removing the last selected id ends it, and clearing the set
    // after a delete does the same.
    val editing = selected.isNotEmpty()
    val listState = androidx.compose.foundation.lazy.rememberLazyListState()
    val density = LocalDensity.current
    val folderModel: ChatFoldersViewModel = hiltViewModel()
    val folders by folderModel.folders.collectAsState()
    // The string held here is matched against folder ids and against the literal "guests" in the
    // filter below.
    var selectedFolder by remember { mutableStateOf(AllChatsFolder) }
    var folderJumpSignal by remember { mutableIntStateOf(0) }
    val busy by viewModel.actionBusy.collectAsState()
    val actionError by viewModel.actionError.collectAsState()
    val folderError by folderModel.errorText.collectAsState()
    // This is null when no loaded folder has the selected id, and the filter then falls through to
    // showing every conversation.
    val selectedFolderItem = folders.firstOrNull { it.id == selectedFolder }
    // The "guests" id keeps titles that begin with the fixed prefix. Any other id keeps
    // conversations listed in that folder's conversationIds. For example, a folder holding ids {5,
    // 9} with conversations 5, 7 and 9 shows only 5 and 9.
    val visibleConversations = state.conversations.filter { conversation ->
        if (selectedFolder == "guests") conversation.title.startsWith("【访客】")
        else selectedFolderItem?.conversationIds?.contains(conversation.convId) ?: true
    }
    val activeFriendIds = state.friends.mapTo(mutableSetOf<Long>()) { it.friendId }
    // Zero means no row is open. Because one value is shared by all rows, opening one row closes
    // any other.
    var openedSwipeConvId by remember { mutableStateOf(0L) }
    var actionMenuTop by remember { mutableStateOf(0.dp) }
    var actionConversation by remember { mutableStateOf<Conversation?>(null) }
    var deleting by remember { mutableStateOf(emptyList<Long>()) }
    // Routes pin changes through the view model, so the list only reflects them once uiState emits
    // again.
    fun setLocalTop(convId: Long, top: Boolean) {
        viewModel.setLocalTop(convId, top)
    }

    Scaffold(
        modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).padding(padding)) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.surface)
                    .padding(horizontal = 12.dp, vertical = 10.dp),
            ) {
                TelbenexSearchEntry(
                    onClick = onOpenGlobalSearch,
                )
            }
            ChatFolderTabs(
                folders = folders,
                conversations = state.conversations,
                selectedFolderId = selectedFolder,
                onSelectedFolderChange = { folderId ->
                    if (selectedFolder != folderId) {
                        selected = emptySet()
                    }
                    selectedFolder = folderId
                },
                onManageFolders = onManageFolders,
                folderRef = folderModel::folderRef,
                onJumpRefresh = {
                    folderJumpSignal += 1
                },
            )
            // Writing null back into the view model's flow stops the same error from being shown
            // again after dismissal.
            MessageEffect(message = actionError, onDismiss = { viewModel.actionError.value = null })
            MessageEffect(message = folderError)
            folderError?.let {
                TextButton(onClick = { folderModel.run { } }) { Text("重试加载文件夹") }
            }
            // The emptiness check runs on the filtered list, so a folder with no matches shows the
            // empty state even when other conversations exist.
            if (visibleConversations.isEmpty()) {
                EmptyState("暂无会话", Modifier.fillMaxSize())
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxWidth(),
                    state = listState,
                ) {
                    // Rows are keyed by convId, so each id must appear once in the visible list,
                    // because LazyColumn rejects duplicate keys. The keys also keep per-row
                    // remembered state attached to the right conversation when the order changes.
                    itemsIndexed(
                        items = visibleConversations,
                        key = { _, item -> item.convId },
                    ) { _, conversation ->
                        val currentConvId by rememberUpdatedState(conversation.convId)
                        val openSwipe = openedSwipeConvId == conversation.convId
                        Box(
                            modifier = Modifier.pointerInput(conversation.convId, openSwipe, editing) {
                                if (editing) return@pointerInput
                                // Drag deltas build up until their size passes 24dp in pixels. At
                                // density 3 the limit is 72px, so moves of -30 and -50 reach -80
                                // and open this row. The total then resets, so a longer drag
                                // re-applies the same result every further 24dp. A right swipe
                                // writes 0, which closes whichever row was open, not only this
                                // one.
                                var totalDrag = 0f
                                detectHorizontalDragGestures(
                                    onDragStart = { totalDrag = 0f },
                                    onHorizontalDrag = { change, dragAmount ->
                                        totalDrag += dragAmount
                                        if (abs(totalDrag) > 24.dp.toPx()) {
                                            change.consume()
                                            // Swiping left opens the row actions, swiping right closes them.
                                            openedSwipeConvId = if (totalDrag < 0) currentConvId else 0L
                                            totalDrag = 0f
                                        }
                                    },
                                    onDragEnd = { totalDrag = 0f },
                                    onDragCancel = { totalDrag = 0f },
                                )
                            },
                        ) {
                            ConversationRow(
                                conversation = conversation,
                                selected = conversation.convId in selected,
                                editing = editing,
                                modifier = Modifier.combinedClickable(
                                    onClick = {
                                        if (editing) {
                                            // Outside edit mode, a tap opens the chat; inside it,
                                            // a tap toggles this row in the selection.
                                            selected = selected.toggle(conversation.convId)
                                        } else {
                                            onOpenChat(
                                                conversation.convId,
                                                conversation.peerUid,
                                                conversation.type == "group",
                                                conversation.name,
                                            )
                                        }
                                    },
                                    onLongClick = {
                                        if (editing) {
                                            selected = selected.toggle(conversation.convId)
                                        } else {
                                            // Measures from the row's top to the bottom of the
                                            // viewport in dp. If the row is not among the visible
                                            // items, offset 0 yields the full viewport height. For
                                            // example, viewportEndOffset 2000px and row offset
                                            // 600px at density 2.5 give 560dp.
                                            val bottomOffset = with(density) {
                                                val rowItem = listState.layoutInfo.visibleItemsInfo.firstOrNull {
                                                    it.key == conversation.convId
                                                }
                                                (listState.layoutInfo.viewportEndOffset - (rowItem?.offset ?: 0)).toDp()
                                            }
                                            actionMenuTop = bottomOffset
                                            // A long press opens the same pin action as a left
                                            // swipe, and it records the pressed conversation.
                                            openedSwipeConvId = conversation.convId
                                            actionConversation = conversation
                                        }
                                    },
                                ),
                                token = draftRevision,
                                onToggleSelected = { selected = selected.toggle(conversation.convId) },
                                onOpenSystemNotify = onOpenSystemNotify,
                            )
                            // The pin action is hidden in edit mode. openedSwipeConvId stays set,
                            // so the action reappears when edit mode ends.
                            if (
                                openedSwipeConvId == conversation.convId &&
                                !editing
                            ) {
                                // The label and the new value both come from isTop as it was at
                                // composition. Tapping flips the pin state and closes the row.
                                ActionIcon(
                                    tint = MaterialTheme.colorScheme.onSurface,
                                    label = if (conversation.isTop) "取消置顶" else "置顶",
                                    onClick = {
                                        setLocalTop(conversation.convId, !conversation.isTop)
                                        openedSwipeConvId = 0L
                                    },
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    // The dialog stays up while deleting holds ids. The title picks its singular or batch wording
    // from the count. Confirm deletes every listed id and clears the selection; dismiss and cancel
    // clear only the pending list.
    if (deleting.isNotEmpty()) {
        AlertDialog(
            onDismissRequest = { deleting = emptyList() },
            title = { Text(if (deleting.size == 1) "删除会话" else "批量删除") },
            text = { Text("确认删除这些会话？") },
            confirmButton = {
                TextButton(
                    onClick = {
                        viewModel.deleteConversations(deleting)
                        selected = emptySet()
                        deleting = emptyList()
                    },
                ) { Text("删除") }
            },
            dismissButton = {
                TextButton(onClick = { deleting = emptyList() }) { Text("取消") }
            },
        )
    }
}

/**
 * Builds one conversation row. Left to right it shows an optional checkbox, the avatar, a name,
 * time and pin-tag line above the preview, an unread badge and a check mark, and a divider is
 * emitted after the Row.
 */
@Composable
private fun ConversationRow(
    conversation: Conversation,
    selected: Boolean,
    editing: Boolean,
    modifier: Modifier,
    token: Long,
    onToggleSelected: () -> Unit,
    onOpenSystemNotify: (Long) -> Unit,
) {
    val text = conversation.previewText
    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The checkbox ignores the new checked value it is given and just toggles, so it always
        // mirrors membership in the selection set.
        if (editing) {
            Checkbox(
                checked = selected,
                onCheckedChange = { onToggleSelected() },
                modifier = Modifier.padding(start = 8.dp),
            )
        }

        AvatarBadge(
            name = conversation.name,
            avatarUrl = conversation.avatarUrl,
            size = 48.dp,
            modifier = Modifier.padding(start = 12.dp),
        )

        // With weight 1 the text column takes whatever width the avatar, checkbox, badge and check
        // mark leave over.
        Column(
            modifier = Modifier
                .weight(1f)
                .heightIn(min = 66.dp)
                .padding(vertical = 10.dp)
                .padding(start = 10.dp),
            verticalArrangement = Arrangement.Center,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = conversation.name,
                    style = MaterialTheme.typography.titleSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                // Unweighted children such as the pin tag are measured first, and the remaining
                // width is split 1 to 0.65. For example, 165dp left over gives the name 100dp and
                // the time 65dp.
                Text(
                    text = formatRelativeTime(conversation.lastMsgTime),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.weight(0.65f),
                )
                if (conversation.isTop) {
                    Text(
                        text = "置顶",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.primary,
                        modifier = Modifier
                            .clip(MaterialTheme.shapes.extraSmall)
                            .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.08f))
                            .padding(horizontal = 6.dp, vertical = 1.dp),
                    )
                }
            }
            // The preview is tappable only outside edit mode, when the row is unselected and its
            // id equals SystemNotifyConversationId. A tap then opens system notifications for that
            // id.
            Text(
                text = text,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.clickable(
                    enabled = !editing && !selected && conversation.convId == SystemNotifyConversationId,
                ) { onOpenSystemNotify(conversation.convId) },
            )
        }
        // A positive count renders as "+" followed by the count, for example 3 gives "+3". Zero or
        // a negative count draws no badge.
        if (conversation.unreadCount > 0) Text(
            text = if (conversation.unreadCount > 0) buildString {
                append("+")
                append(conversation.unreadCount)
            } else "",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onPrimary,
            modifier = Modifier
                .align(Alignment.Top)
                .padding(top = 10.dp)
                .padding(end = 10.dp)
                .clip(MaterialTheme.shapes.extraSmall)
                .background(MaterialTheme.colorScheme.primary)
                .padding(horizontal = 5.dp, vertical = 1.dp),
        )
        // In edit mode a selected row shows this check mark in addition to the ticked checkbox.
        if (selected && editing) {
            Text(
                text = "✓",
                color = MaterialTheme.colorScheme.primary,
                modifier = Modifier
                    .align(Alignment.CenterVertically)
                    .padding(end = 6.dp),
            )
        }
    }
    // The divider is 0.5dp thick and starts 70dp in from the start edge.
    HorizontalDivider(thickness = 0.5.dp, color = StrokeColor, modifier = Modifier.padding(start = 70.dp))
}

/**
 * A local tap and long-press helper. detectTapGestures reports onTap when the pointer lifts before
 * the long-press timeout, and onLongPress once the timeout passes, in which case onTap is not
 * reported. The pointerInput keys restart detection whenever new lambda instances are passed in.
 */
private fun Modifier.combinedClickable(
    onClick: () -> Unit,
    onLongClick: () -> Unit,
): Modifier = composed {
    pointerInput(onClick, onLongClick) {
        detectTapGestures(
            onTap = { onClick() },
            onLongPress = { onLongClick() },
        )
    }
}

/**
 * Returns a new set instead of mutating the receiver, so assigning it to state triggers
 * recomposition. For example, {1, 2} toggled with 2 gives {1}, and toggled with 3 gives {1, 2, 3}.
 */
private fun Set<Long>.toggle(value: Long): Set<Long> {
    return if (value in this) this - value else this + value
}
