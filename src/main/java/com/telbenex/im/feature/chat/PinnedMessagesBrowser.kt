/*
 * Shows a chat's pinned messages as a strip above the chat, a full-screen browser dialog with
 * search and removal, and a preview of pinned content. PinnedMessagesBar owns the state: it gets a
 * view model keyed by chat type and id, collects its pins, busy flag and error, and decides
 * whether the strip, browser and preview appear. Opening a pin goes through the view model's open,
 * which hands back a message; the browser collapses only when the caller's suspending onLocate
 * returns true. Removal ids move from the rows through PinnedMessagesBody into a confirm dialog,
 * which calls remove.
 */
package com.telbenex.im.feature.chat

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.unit.dp
import com.telbenex.im.domain.model.ChatAppearancePreset
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import com.telbenex.im.core.di.AppContainer
import com.telbenex.im.domain.model.Message
import com.telbenex.im.domain.model.PinCollection
import com.telbenex.im.domain.model.PinnedMessage
import com.telbenex.im.domain.model.matchesSearch
import com.telbenex.im.ui.components.TelbenexAlertDialog
import com.telbenex.im.ui.feedback.AppMessages
import com.telbenex.im.ui.feedback.MessageEffect

/** 会话置顶横幅：可展开置顶浏览器并预览置顶消息的内容。 */
@Composable
fun PinnedMessagesBar(
    chatId: Long,
    type: String,
    enabled: Boolean,
    showStrip: Boolean = true,
    openRequest: Int = 0,
    highlighted: Message? = null,
    compact: Boolean = false,
    onLocate: suspend (Message) -> Boolean,
) {
    // Both states are remembered per chat id and type, so switching chats starts collapsed with no
    // preview instead of carrying over the previous chat's state.
    val expanded = remember(chatId, type) { mutableStateOf(false) }
    val mediaPreview = remember(type, chatId) { mutableStateOf<Message?>(null) }
    // The key gives each chat type and id pair its own view model instance in the owner, instead
    // of reusing one created for another chat.
    val model =
        viewModel<PinnedMessagesViewModel>(
            key = "pins:$type:$chatId",
            factory = PinnedMessagesViewModel.Factory(chatId, type),
        )
    val pins by model.pins.collectAsState()
    // 没有可见置顶时不显示横幅、浏览器和预览。
    val visible = enabled && pins.items.isNotEmpty()
    val busy by model.busy.collectAsState()
    val error by model.error.collectAsState()
    // 每次外部打开请求都会展开浏览器并刷新置顶。
    LaunchedEffect(openRequest) { if (openRequest > 0 && visible) { expanded.value = true; model.refresh() } }
    // 置顶不可见时收起浏览器，并让正在预览的消息跟随最新置顶。
    LaunchedEffect(pins.items, enabled) { if (!visible) { expanded.value = false; mediaPreview.value = null }; mediaPreview.value = mediaPreview.value?.let { selected -> pins.items.firstOrNull { it.message.key == selected.key }?.message } }
    if (showStrip && visible) {
        // key(chatId, type) discards the strip's internal state when the chat changes. A
        // successful locate collapses the browser and then calls the strip's opened callback. A
        // failed locate changes neither.
        key(chatId, type) { PinnedMessageStrip(pins.items, busy, { pin, opened -> model.open(pin) { message -> if (onLocate(message)) { expanded.value = false; opened() } } }, { expanded.value = true; model.refresh() }, highlighted, compact) }
    }
    // Errors are shown only here, because the browser below is given null for its error parameter.
    MessageEffect(error)
    // The browser's locate closes it only when onLocate returns true. preview stores the message
    // in mediaPreview, which the next line renders.
    if (expanded.value && visible) PinnedMessagesBrowser(pins, AppContainer.sessionManager.uid, busy, null, { expanded.value = false }, model::refresh, model::remove, { pin -> model.open(pin) { message -> if (onLocate(message)) expanded.value = false } }) { mediaPreview.value = it }
    (if (visible) mediaPreview.value else null)?.let { message -> FeatureMediaPreview(message) { mediaPreview.value = null } }
}

/**
 * Full-screen dialog listing the collection's pins, filtered by the search query; it renders
 * nothing when the collection is empty.
 */
@Composable
fun PinnedMessagesBrowser(
    collection: PinCollection,
    ownerUid: Long,
    busy: Boolean,
    error: String?,
    dismiss: () -> Unit,
    refresh: () -> Unit,
    remove: (List<Long>) -> Unit,
    locate: (PinnedMessage) -> Unit,
    preview: (Message) -> Unit,
) {
    if (collection.items.isEmpty()) return
    val query = remember { mutableStateOf("") }
    // Id of the pin whose action layer is open, or null when no layer is open.
    val actionTarget = remember { mutableStateOf<Long?>(null) }
    // Ids awaiting removal confirmation; a non-null value shows the confirm dialog.
    val removePins = remember { mutableStateOf<List<Long>?>(null) }
    val context = LocalContext.current
    val listState = rememberLazyListState()
    // 滚动中或目标置顶已不存在时关闭操作层。
    LaunchedEffect(listState.isScrollInProgress, collection.items.map { it.id }) { if (listState.isScrollInProgress || collection.items.none { it.id == actionTarget.value }) actionTarget.value = null }
    val clipboard = LocalClipboardManager.current
    // Starts from the repository's current preset for ownerUid, so the first frame has an
    // appearance before the flow emits.
    val appearance by AppContainer.chatAppearanceRepository.observe(ownerUid).collectAsState(AppContainer.chatAppearanceRepository.current(ownerUid))
    // The filter reruns on every recomposition against the full collection, so clearing the query
    // brings back all pins.
    val visibleItems = collection.items.filter { pin -> pin.matchesSearch(query.value) }
    // With the platform default width and system-window fitting turned off, the dialog fills the
    // screen and draws under the system bars; the Scaffold's padding is applied to the body.
    Dialog(onDismissRequest = dismiss, properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) {
        // 按对话框表面亮度同步系统栏图标的深浅。
        val view = LocalView.current
        // Example: a white surface has luminance 1.0, which is above 0.5, so dark bar icons are
        // requested; a near-black surface gets light icons.
        val lightBars = MaterialTheme.colorScheme.surface.luminance() > 0.5f
        // SideEffect reapplies this after each successful composition, so a theme change updates
        // the bars. The safe cast gives null when the view is not hosted in a dialog window, and
        // then nothing changes.
        SideEffect {
            (view.parent as? DialogWindowProvider)?.let { provider ->
                val controller = WindowCompat.getInsetsController(provider.window, view)
                controller.isAppearanceLightStatusBars = lightBars
                controller.isAppearanceLightNavigationBars = lightBars
            }
        }
        Scaffold(modifier = Modifier.fillMaxSize(), topBar = { PinnedMessagesTopBar(collection, dismiss, refresh, busy) }, containerColor = MaterialTheme.colorScheme.background) { padding -> PinnedMessagesBody(padding, busy, error, visibleItems, query, actionTarget, appearance, listState, ownerUid, preview, context, locate, clipboard, collection, removePins) }
        // Confirming or cancelling sets removePins back to null, which takes this dialog away.
        removePins.value?.let { ids -> TelbenexAlertDialog(onDismissRequest = { removePins.value = null }, confirmButton = { PinnedMessagesRemoveConfirm(remove, ids, busy, removePins) }, dismissButton = { PinnedMessagesRemoveCancel(removePins) }, title = { PinnedMessagesRemoveTitle(ids) }, text = { PinnedMessagesRemoveText() }) }
    }
}

/** 按消息类型预览置顶消息内容；文件交给系统应用打开。 */
@Composable
fun FeatureMediaPreview(
    message: Message,
    dismiss: () -> Unit,
) {
    val context = LocalContext.current
    // image and sticker share the image viewer, while video, audio and voice receive only the
    // media URL. Any other type shows the message text in a plain dialog.
    when (message.msgType) {
        "image" -> ImagePreviewDialog(message, dismiss)
        "sticker" -> ImagePreviewDialog(message, dismiss)
        "video" -> VideoPlayerDialog(message.mediaUrl(), dismiss)
        "audio", "voice" -> AudioPreviewDialog(message.mediaUrl(), dismiss)
        "file" -> LaunchedEffect(message.identity) {
            // The effect is keyed on the message identity, so the external viewer is launched once
            // per message rather than on every recomposition.
            try {
                context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(message.mediaUrl())),
                )
            } catch (_: Exception) {
                // Any exception from startActivity, such as no app handling the URI, becomes a
                // short toast instead of propagating.
                AppMessages.toast(context, "无法打开附件", Toast.LENGTH_SHORT).show()
            }
            // Dismiss runs on both paths, so the preview state is cleared whether or not a viewer
            // opened.
            dismiss()
        }
        else -> TelbenexAlertDialog(
            onDismissRequest = dismiss,
            confirmButton = { TextButton(onClick = dismiss) { Text("关闭") } },
            text = { Text(message.contentText()) },
        )
    }
}

/**
 * PinnedTopBarContent returns a composable lambda, which is invoked immediately here.
 */
@Composable
private fun PinnedMessagesTopBar(collection: PinCollection, dismiss: () -> Unit, refresh: () -> Unit, busy: Boolean) =
    PinnedTopBarContent(collection, dismiss, refresh, busy)()

@Composable
private fun PinnedMessagesBody(
    padding: PaddingValues,
    busy: Boolean,
    error: String?,
    visibleItems: List<PinnedMessage>,
    query: MutableState<String>,
    actionTarget: MutableState<Long?>,
    appearance: ChatAppearancePreset,
    listState: LazyListState,
    ownerUid: Long,
    preview: (Message) -> Unit,
    context: Context,
    locate: (PinnedMessage) -> Unit,
    clipboard: ClipboardManager,
    collection: PinCollection,
    removePins: MutableState<List<Long>?>,
) {
    // The rows collect the ids to remove; a non-empty pick opens the confirmation.
    val removing = remember { mutableStateOf(emptyList<Long>()) }
    // The effect is keyed on the list value, so each new non-empty pick is handed off once. The
    // reset to an empty list re-runs the effect, but the check skips it.
    LaunchedEffect(removing.value) {
        if (removing.value.isNotEmpty()) {
            // Duplicates are dropped: a pick of [5, 5, 7] becomes [5, 7], so the title counts two
            // pins.
            removePins.value = removing.value.distinct()
            removing.value = emptyList()
        }
    }
    Column(Modifier.fillMaxSize().padding(padding)) {
        PinnedSearchFieldContent(query, actionTarget)()
        error?.let { Text(it, Modifier.padding(horizontal = 12.dp), color = MaterialTheme.colorScheme.error) }
        // rememberUpdatedState passes a State that always holds the latest appearance, so rows
        // read the newest preset.
        PinnedMessagesListContent(
            this, listState, visibleItems, ownerUid, preview, context, busy, locate, clipboard, collection,
            rememberUpdatedState(appearance), actionTarget, removing,
        )
    }
}

/**
 * The button is disabled while busy. On click, remove runs first and then the dialog closes.
 */
@Composable
private fun PinnedMessagesRemoveConfirm(remove: (List<Long>) -> Unit, ids: List<Long>, busy: Boolean, removePins: MutableState<List<Long>?>) =
    TextButton(onClick = { remove(ids); removePins.value = null }, enabled = !busy) { Text("移除") }

@Composable
private fun PinnedMessagesRemoveCancel(removePins: MutableState<List<Long>?>) =
    TextButton(onClick = { removePins.value = null }) { Text("取消") }

/**
 * A single id gives the singular title; three ids give "移除 3 条置顶？".
 */
@Composable
private fun PinnedMessagesRemoveTitle(ids: List<Long>) = Text(if (ids.size > 1) "移除 ${ids.size} 条置顶？" else "移除置顶？")

@Composable
private fun PinnedMessagesRemoveText() = Text("移除后，聊天顶部将不再显示这条置顶消息。")
