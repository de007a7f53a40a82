/*
 * Builds the chat list screen as a Scaffold whose top bar, edit bar and list content all read
 * state hoisted here, with popup menus and dialogs layered on top. Conversations from
 * ChatListViewModel are filtered by the active folder, and that filtered list drives selection
 * pruning, scroll restoration and bulk actions. The caller owns edit mode through editing and
 * onEditingChange. Selection, pending deletion, open menus and the scroll anchor live in
 * remembered state inside the screen. One confirmation dialog handles deletion and, for a single
 * eligible conversation, offers deleting for both sides. Shared helpers at the end format titles,
 * outgoing message status and timestamps.
 */
package com.telbenex.im.feature.chat

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.FolderSpecial
import androidx.compose.material.icons.filled.GroupAdd
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties
import androidx.lifecycle.viewmodel.compose.viewModel
import com.telbenex.im.core.di.AppContainer
import com.telbenex.im.domain.model.Conversation
import com.telbenex.im.feature.folders.ChatFoldersViewModel
import com.telbenex.im.feature.folders.FolderAssignmentDialog
import com.telbenex.im.ui.components.TelbenexAlertDialog
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * Opening a row calls onOpenChat with the conversation id, target id, group flag and raw title.
 * onEditingChange is only asked to leave or change edit mode; the caller must feed the new value
 * back through editing. Each view model defaults to the viewModel() instance scoped to the current
 * owner.
 */
@Composable
fun ChatListScreen(
    onOpenChat: (Long, Long, Boolean, String) -> Unit,
    onOpenSystemNotify: (Long) -> Unit,
    onAddFriend: () -> Unit,
    onCreateGroup: () -> Unit,
    onScan: () -> Unit,
    editing: Boolean,
    onEditingChange: (Boolean) -> Unit,
    onMore: () -> Unit = {},
    onManageFolders: () -> Unit = {},
    unreadCount: Int = 0,
    model: ChatListViewModel = viewModel(),
) {
    val density = LocalDensity.current
    val feedback = LocalHapticFeedback.current
    // Both the State object and its delegated value are kept. ChatListTopBar receives the State
    // itself and reads the current conversations on its own.
    val uiState = model.uiState.collectAsState()
    val ui by uiState
    val err by model.actionError.collectAsState()
    // busy is passed as a State to the bars so they can disable actions. The local value gates
    // back handling and the delete dialog.
    val busyState = model.busy.collectAsState()
    val busy by busyState
    val chatRevision by AppContainer.chatLocalState.revision.collectAsState()
    // Holds the set of selected convIds. The state object is shared with both bars, so their
    // changes show up here directly.
    val selectedState = remember { mutableStateOf(setOf<Long>()) }
    var selected by selectedState
    // null means no delete dialog is shown. A one-element list enables the per-conversation
    // wording and the delete-for-both option, and a longer list is a bulk delete.
    val pendingDeleteState = remember { mutableStateOf<List<Long>?>(null) }
    var pendingDelete by pendingDeleteState
    val friends by remember { AppContainer.contactRepository.observeFriends() }.collectAsState(initial = emptyList())
    // A friend counts as normal only when accountStatusLabel is null. The set is recomputed only
    // when the friends list emits a new value.
    val normalFriendIds = remember(friends) { friends.filter { it.accountStatusLabel == null }.map { it.userId }.toSet() }

    fun toggleSelection(convId: Long) {
        selected = if (convId in selected) selected - convId else selected + convId
    }

    // Leaving edit mode also drops the selection, so a later edit session starts empty.
    fun finishEditing() {
        onEditingChange(false)
        selected = emptySet()
    }

    // While editing, Back is always consumed. It only exits edit mode when no operation is busy,
    // so a running delete cannot be abandoned by Back.
    BackHandler(enabled = editing) {
        if (!busy) finishEditing()
    }
    val foldersModel: ChatFoldersViewModel = viewModel()
    val folders by foldersModel.folders.collectAsState()
    val folderError by foldersModel.error.collectAsState()
    // "all" and "guests" are handled specially below; any other value is matched against folder
    // ids.
    var activeFolder by remember { mutableStateOf("all") }
    var folderTarget by remember { mutableStateOf<Long?>(null) }
    val selectedFolderItem = folders.firstOrNull { it.id == activeFolder }
    // "guests" keeps only titles starting with 【访客】. Otherwise the matching folder's
    // conversationIds decide, and when no folder matches, as for "all", every conversation passes.
    val visibleConversations = ui.conversations.filter { conversation ->
        if (activeFolder == "guests") conversation.title.startsWith("【访客】")
        else selectedFolderItem?.conversationIds?.contains(conversation.convId) ?: true
    }
    // Runs each time the folder list emits. Any active id other than "all" with no matching folder
    // falls back to "all"; that includes "guests" whenever no folder carries that id.
    LaunchedEffect(folders) {
        if (selectedFolderItem == null && activeFolder != "all") activeFolder = "all"
    }
    // The key includes the visible id list, so selection is pruned both on folder switches and
    // when conversations disappear from the filtered list.
    LaunchedEffect(activeFolder, visibleConversations.map { it.convId }) {
        // 只保留当前列表中仍可见的已选会话
        val visibleIds = visibleConversations.map { it.convId }.toSet()
        // Example: with {4, 9} selected and only 9 still visible, the selection becomes {9}.
        selected = selected.filter { it in visibleIds }.toSet()
    }
    val openCreateMenuState = remember { mutableStateOf(false) }
    var openCreateMenu by openCreateMenuState
    var menuConversation by remember { mutableStateOf<Conversation?>(null) }
    var menuFolder by remember { mutableStateOf<String?>(null) }
    // Starts at 124dp until the content reports a measured height in px, converted here with the
    // current density. It is then used as the top offset of the row and folder popups.
    var conversationMenuHeight by remember { mutableStateOf(124.dp) }
    // Id of the row whose swipe is currently open. The top bar shares this state, and scroll
    // restoration is skipped while it is set.
    val dragConvIdState = remember { mutableStateOf<Long?>(null) }
    var dragConvId by dragConvIdState
    // A plain counter that the content bumps to re-run the scroll effect without changing any
    // other key.
    var scrollRequest by remember { mutableIntStateOf(0) }
    // These four values form the scroll anchor: the last seen index and offset, the folder they
    // belong to, and the conversation found at that index.
    var savedScrollIndex by remember { mutableIntStateOf(0) }
    var savedScrollOffset by remember { mutableIntStateOf(0) }
    var savedScrollFolder by remember { mutableStateOf<String?>(null) }
    var savedScrollConvId by remember { mutableStateOf<Long?>(null) }
    val listState = rememberLazyListState()
    // Snaps the list so that the anchored conversation sits at the top with zero offset. It
    // re-runs on folder change, on a scroll request, when the unread count changes, and when
    // loading finishes.
    LaunchedEffect(activeFolder, scrollRequest, unreadCount, ui.loaded) {
        if (visibleConversations.isEmpty() || !ui.loaded) return@LaunchedEffect
        // A folder switch clears the anchored conversation. If the index and offset then still
        // equal the saved ones, the target below falls back to 0.
        if (savedScrollFolder != activeFolder) {
            savedScrollFolder = activeFolder
            savedScrollConvId = null
        }
        val index = listState.firstVisibleItemIndex
        val offset = listState.firstVisibleItemScrollOffset
        if (index != savedScrollIndex || offset != savedScrollOffset) {
            savedScrollIndex = index
            savedScrollOffset = offset
            // Example: first visible index 3 with offset 40 saves conversation 3 as the anchor.
            // The target is 3, the offset 40 is not 0, so the list scrolls to (3, 0).
            savedScrollConvId = visibleConversations.getOrNull(index.coerceIn(0, visibleConversations.lastIndex))?.convId
        }
        if (dragConvId != null) return@LaunchedEffect
        // If the anchored conversation is no longer visible, indexOfFirst gives -1, takeIf drops
        // it, and the target becomes the first row.
        val target = visibleConversations.indexOfFirst { it.convId == savedScrollConvId }.takeIf { it >= 0 }?.coerceAtMost(visibleConversations.lastIndex) ?: 0
        if (listState.firstVisibleItemIndex != target || listState.firstVisibleItemScrollOffset != 0) {
            listState.scrollToItem(target, 0)
            // The haptic tick fires only when a scroll actually happened.
            feedback.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        }
    }

    // Zero content insets leave all inset handling to the bars and content. The bars get State
    // objects so they can mutate selection, busy-dependent actions and the open swipe themselves.
    Scaffold(
        topBar = {
            ChatListTopBar(
                state = uiState,
                visibleConversations = visibleConversations,
                editing = editing,
                onEditingChange = onEditingChange,
                selected = selectedState,
                busy = busyState,
                openedSwipeConvId = dragConvIdState,
                viewModel = model,
                showCreateActions = openCreateMenuState,
            )
        },
        bottomBar = {
            ChatListEditBar(
                editing = editing,
                visibleConversations = visibleConversations,
                selected = selectedState,
                busy = busyState,
                viewModel = model,
                onEditingChange = onEditingChange,
                deleting = pendingDeleteState,
            )
        },
        contentWindowInsets = WindowInsets(0.dp),
        content = { padding ->
            ChatListContent(
                padding = padding,
                loaded = ui.loaded,
                conversations = visibleConversations,
                folders = folders,
                activeFolder = activeFolder,
                listState = listState,
                editing = editing,
                busy = busy,
                selected = selected,
                normalFriendIds = normalFriendIds,
                chatRevision = chatRevision,
                dragConvId = dragConvId,
                error = err ?: folderError,
                onFolderSelect = { activeFolder = it },
                onManageFolders = onManageFolders,
                onMore = onMore,
                onScrollRequest = { scrollRequest++ },
                onDragConversation = { dragConvId = it },
                onToggleSelection = { conversation -> toggleSelection(conversation.convId) },
                onOpenConversation = { conversation ->
                    model.clearUnread(conversation.convId)
                    onOpenChat(conversation.convId, conversation.targetId, conversation.isGroup, conversation.title)
                },
                onOpenSystemNotify = onOpenSystemNotify,
                onOpenMenu = { conversation -> menuConversation = conversation },
                onOpenFolderMenu = { menuFolder = it },
                onDelete = { conversation -> pendingDelete = listOf(conversation.convId) },
                onHeightMeasured = { px -> conversationMenuHeight = with(density) { px.toDp() } },
                model = model,
            )
        }
    )
    // Drawn at a fixed 54dp from the top and 12dp from the right edge. Each item closes the menu
    // before calling its navigation callback.
    if (openCreateMenu) {
        TelbenexFloatingMenu(
            onDismiss = { openCreateMenu = false },
            top = 54.dp,
            end = 12.dp,
            width = 130.dp,
            fillWidth = true,
            content = {
                FloatingMenuItem(Icons.Default.GroupAdd, "建群", { openCreateMenu = false; onCreateGroup() })
                FloatingMenuItem(Icons.Default.PersonAdd, "好友", { openCreateMenu = false; onAddFriend() })
                FloatingMenuItem(Icons.Default.QrCodeScanner, "扫码", { openCreateMenu = false; onScan() })
            }
        )
    }
    // The dialog stays in composition as long as pendingDelete is non-null, which keeps the
    // remembered state below keyed to that exact id list.
    pendingDelete?.let { ids ->
        val conversation = ids.singleOrNull()?.let { id -> ui.conversations.firstOrNull { it.convId == id } }
        val groupId = conversation?.takeIf { it.isGroup }?.targetId
        val uid = AppContainer.sessionManager.uid
        // 群主或管理员（角色 1、2）才可为全员清除
        val groupCanClear = if (groupId != null) {
            // Members are observed only while a group deletion dialog is open. The remember key
            // restarts the flow if the group changes.
            val members by remember(groupId) { AppContainer.groupRepository.observeMembers(groupId) }
                .collectAsState(initial = emptyList())
            LaunchedEffect(groupId) {
                // Failures of the refresh are swallowed, so the dialog still works with whatever
                // members are cached.
                runCatching { AppContainer.groupRepository.refreshMembers(groupId) }
            }
            // While members are still empty, or the user is not found, this is false, and the
            // both-sides option appears only once a qualifying role arrives.
            members.firstOrNull { it.userId == uid }?.role in setOf(1, 2)
        } else false
        // For a one-to-one chat, the option requires type 1, a positive target that is not the
        // current user, and a title without the 【访客】 prefix.
        val canClearBoth = conversation != null && if (!conversation.isGroup) {
            conversation.type == 1 && conversation.targetId > 0L && conversation.targetId != uid &&
                !conversation.title.startsWith("【访客】")
        } else groupCanClear
        // Both values reset whenever a different id list is pending. requestId therefore stays the
        // same across recompositions and repeated confirms of the same dialog.
        var clearForBoth by remember(ids) { mutableStateOf(false) }
        val requestId = remember(ids) { UUID.randomUUID().toString() }
        // The checkbox only counts when clearing for both is allowed, so a checked state left over
        // from an allowed case cannot apply.
        val deleteForBoth = canClearBoth && clearForBoth
        TelbenexAlertDialog(
            onDismissRequest = { if (!busy) pendingDelete = null },
            confirmButton = {
                TextButton(
                    enabled = !busy,
                    onClick = {
                        val done = { finishEditing(); pendingDelete = null }
                        if (deleteForBoth && conversation != null) {
                            model.deleteConversationForEveryone(conversation, requestId, done)
                        } else model.deleteConversations(ids, done)
                    },
                    colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error)
                ) {
                    Text(if (busy) "删除中…" else "确定")
                }
            },
            dismissButton = {
                TextButton(
                    enabled = !busy,
                    onClick = { pendingDelete = null }
                ) {
                    Text("取消")
                }
            },
            title = {
                Text(
                    if (conversation != null) "删除与「${displayConversationTitle(conversation)}」的会话？"
                    else "删除选中的 ${ids.size} 个会话？"
                )
            },
            text = {
                Column {
                    Text(
                        if (deleteForBoth) "将同时为对方删除聊天记录，删除后无法恢复。"
                        else "删除后会话与本地消息会从列表中移除，其他成员仍会看到自己的消息记录。"
                    )
                    // The checkbox row exists only when clearing for both is allowed, and it is
                    // locked while busy.
                    if (canClearBoth) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Checkbox(checked = clearForBoth, onCheckedChange = { clearForBoth = it }, enabled = !busy)
                            Text("同时为对方删除")
                        }
                    }
                }
            },
        )
    }
    // The folder assignment dialog is opened from the row action menu by setting folderTarget.
    folderTarget?.let { conversationId ->
        FolderAssignmentDialog(
            conversationId = conversationId,
            model = foldersModel,
            manage = onManageFolders,
            dismiss = { folderTarget = null },
        )
    }
    // Every action closes the menu itself. Assigning a folder swaps this menu for the assignment
    // dialog above.
    menuConversation?.let { conversation ->
        ConversationActionDialog(
            onAssignFolder = { folderTarget = conversation.convId; menuConversation = null },
            conversation = conversation,
            height = conversationMenuHeight,
            onDismiss = { menuConversation = null },
            onPin = { model.togglePinned(conversation); menuConversation = null },
            onMute = { model.toggleMuted(conversation); menuConversation = null },
            onClearUnread = { model.clearUnread(conversation.convId); menuConversation = null },
            onDelete = { pendingDelete = listOf(conversation.convId); menuConversation = null },
        )
    }
    // menuFolder is a folder id; an id with no matching folder shows nothing. The menu reuses the
    // measured row height as its top offset.
    folders.firstOrNull { it.id == menuFolder }?.let { folder ->
        // A folder reads as muted once every chat of it in the list is, and then offers the way back.
        val chats = ui.conversations.filter { it.convId in folder.conversationIds }
        val muted = chats.isNotEmpty() && chats.all { it.mute }
        TelbenexFloatingMenu(onDismiss = { menuFolder = null }, top = conversationMenuHeight, end = 12.dp, width = 152.dp) {
            // Passes null to mark every conversation in the folder as read, and passes a Boolean
            // to set mute. Example: if every chat in the folder is muted, !muted sends false.
            FloatingMenuItem(Icons.Default.DoneAll, "全部已读", { foldersModel.action(folder.id, folder.conversationIds, null); menuFolder = null })
            FloatingMenuItem(Icons.Default.BookmarkBorder, if (muted) "取消免打扰" else "免打扰", { foldersModel.action(folder.id, folder.conversationIds, !muted); menuFolder = null })
        }
    }
}

/**
 * Forwards every argument unchanged to FloatingMenuItem.
 */
@Composable
private fun CompactCreateMenuItem(icon: ImageVector, text: String, onClick: () -> Unit) {
    FloatingMenuItem(icon, text, onClick)
}

/** 所有悬浮操作与选项菜单共用同一套尺寸、圆角、阴影和行高。 */
@Composable
fun TelbenexFloatingMenu(
    onDismiss: () -> Unit,
    top: Dp,
    end: Dp,
    width: Dp,
    fillWidth: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    val density = LocalDensity.current
    val configuration = LocalConfiguration.current
    // Leaves a 32dp margin against the screen height but never goes below 48dp. Taller content
    // scrolls inside the Column.
    val maxHeight = (configuration.screenHeightDp.dp - 32.dp).coerceAtLeast(48.dp)
    // Only top, end and density feed the position, so the provider is rebuilt only when they
    // change. The popup width is read from the measured content size on each call.
    val position = remember(top, end, density) {
        object : PopupPositionProvider {
            /**
             * Ignores the anchor and layout direction, so the menu is always pinned to the right
             * edge of the window. Example: a 1080px window, 456px content and 12dp at density 3
             * give x = 1080 - 456 - 36 = 588. Content wider than the window clamps x to 0.
             */
            override fun calculatePosition(
                anchorBounds: IntRect,
                windowSize: IntSize,
                layoutDirection: LayoutDirection,
                popupContentSize: IntSize,
            ): IntOffset = with(density) {
                IntOffset(
                    (windowSize.width - popupContentSize.width - end.roundToPx()).coerceAtLeast(0),
                    top.roundToPx(),
                )
            }
        }
    }
    Popup(
        popupPositionProvider = position,
        onDismissRequest = onDismiss,
        properties = PopupProperties(focusable = true)
    ) {
        Box(
            Modifier
                .width(width)
                .heightIn(max = maxHeight)
                .shadow(8.dp, RoundedCornerShape(8.dp))
                .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(8.dp))
                .border(0.8.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(8.dp))
                .padding(vertical = 8.dp)
        ) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                content = content
            )
        }
    }
}

@Composable
fun FloatingMenuItem(
    icon: ImageVector,
    text: String,
    onClick: () -> Unit,
    active: Boolean = false,
    clickable: Boolean = true,
) {
    // Rows are a fixed 40dp high. With clickable false the row is still drawn but ignores taps.
    Row(
        Modifier
            .fillMaxWidth()
            .height(40.dp)
            .clickable(enabled = clickable, onClick = onClick)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // active switches both the icon and the text to a fixed red, regardless of theme.
        val tint = if (active) Color(0xFFE53935) else MaterialTheme.colorScheme.onSurface
        Icon(icon, null, Modifier.size(20.dp), tint = tint)
        Spacer(Modifier.width(8.dp))
        Text(text, color = tint, maxLines = 1, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
private fun ConversationActionDialog(
    onAssignFolder: () -> Unit,
    conversation: Conversation,
    height: Dp,
    onDismiss: () -> Unit,
    onPin: () -> Unit,
    onMute: () -> Unit,
    onClearUnread: () -> Unit,
    onDelete: () -> Unit,
) {
    // Five fixed actions. The pin and mute labels flip according to the conversation's current
    // state, and delete is drawn in the active red.
    TelbenexFloatingMenu(
        onDismiss = onDismiss,
        top = height,
        end = 12.dp,
        width = 152.dp,
        content = {
            FloatingMenuItem(Icons.Default.PushPin, if (conversation.pinned) "取消置顶" else "置顶", onPin)
            FloatingMenuItem(Icons.Default.FolderSpecial, "设置文件夹", onAssignFolder)
            FloatingMenuItem(Icons.Default.DoneAll, "全部已读", onClearUnread)
            FloatingMenuItem(Icons.Default.BookmarkBorder, if (conversation.mute) "取消免打扰" else "免打扰", onMute)
            FloatingMenuItem(Icons.Default.Delete, "删除", onDelete, active = true)
        }
    )
}

/**
 * Removes a leading 【访客】 for display. If nothing but blanks remains, as for a title that is only
 * that prefix, the full title is kept.
 */
internal fun displayConversationTitle(conversation: Conversation): String =
    conversation.title.removePrefix("【访客】").ifBlank { conversation.title }

/**
 * 只在单聊（非与自己的会话）中、最后一条消息由自己发出时显示消息状态。
 */
internal fun outgoingDisplayStatus(conversation: Conversation): String? =
    conversation.lastMsgStatus.takeIf {
        // When the condition fails the result is null, and it is also null whenever lastMsgStatus
        // itself is null.
        !conversation.isGroup && conversation.targetId != AppContainer.sessionManager.uid &&
            conversation.lastFromUid == AppContainer.sessionManager.uid
    }

/**
 * Returns an empty string for zero or negative timestamps. Otherwise the pattern is chosen by
 * comparing calendar fields in the default time zone.
 */
internal fun formatConversationTime(timestamp: Long): String {
    if (timestamp <= 0L) return ""
    val now = Calendar.getInstance()
    val value = Calendar.getInstance().apply { timeInMillis = timestamp }
    val pattern = when {
        // A different year always gives the full date. Example: a message from 31 December viewed
        // on 1 January shows yyyy/MM/dd rather than 昨天.
        now.get(Calendar.YEAR) != value.get(Calendar.YEAR) -> "yyyy/MM/dd"
        now.get(Calendar.DAY_OF_YEAR) == value.get(Calendar.DAY_OF_YEAR) -> "HH:mm"
        // Only a day-of-year difference of exactly 1 within the same year counts as yesterday. The
        // Chinese characters are not pattern letters, so SimpleDateFormat prints them literally.
        now.get(Calendar.DAY_OF_YEAR) - value.get(Calendar.DAY_OF_YEAR) == 1 -> "昨天"
        else -> "MM/dd"
    }
    return SimpleDateFormat(pattern, Locale.getDefault()).format(Date(timestamp))
}
