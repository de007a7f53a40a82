/*
 * Composes the saved-messages page by collecting the view model's state and opening source, then
 * drawing a top bar, the content area and three overlays: an action sheet, a media preview and a
 * delete dialog. Image, video and sticker categories use a grid and other categories use a list,
 * and the active one drives paging through model.more(). Which message each overlay shows is held
 * in local state, and the action and preview holders are passed down so child composables can set
 * them.
 */
package com.telbenex.im.feature.saved

import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.lifecycle.viewmodel.compose.viewModel
import com.telbenex.im.core.di.AppContainer
import com.telbenex.im.domain.model.Conversation
import com.telbenex.im.domain.model.Message
import com.telbenex.im.domain.model.savedOrigin
import com.telbenex.im.feature.chat.FeatureMediaPreview
import com.telbenex.im.feature.chat.MessageDeleteDialog
import com.telbenex.im.ui.components.TelbenexBackTopBar
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first

// =================================================================
// region Composable 入口（页面组合）
// =================================================================

@Composable
fun SavedMessagesScreen(
    onBack: () -> Unit,
    onOpenMessage: (String) -> Unit,
    onOpenConversation: (Conversation, String?) -> Unit = { _, _ -> },
    model: SavedMessagesViewModel = viewModel()
) {
    // The State object is kept so savedMessagesContent can read it itself, while st is used for
    // reads in this function.
    val stState = model.state.collectAsState()
    val st by stState
    val opening = model.openingSource.collectAsState()
    val uid: Long = AppContainer.sessionManager.uid
    val actionMessageState = remember { mutableStateOf<Message?>(null) }
    var actionMessage by actionMessageState
    val previewMessageState = remember { mutableStateOf<Message?>(null) }
    var previewMessage by previewMessageState
    var deleteMessage by remember { mutableStateOf<Message?>(null) }
    val gridState = rememberLazyGridState()
    val listState = rememberLazyListState()
    val mediaGrid = st.category in setOf("image", "video", "sticker")
    LaunchedEffect(mediaGrid, st.next, st.loading, st.error) {
        // The effect restarts whenever these keys change, so once loading clears after more() it
        // runs again and waits for the next threshold.
        if (st.loading || st.next == null || st.error != null) return@LaunchedEffect
        // Wait until the last visible item is within 5 of the end before loading more
        snapshotFlow {
            if (mediaGrid) {
                // With nothing visible the index is -1, so an empty list (-1 >= -5) loads at once.
                // With 30 items, last index 25 meets 25 >= 25.
                val last = gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
                last >= gridState.layoutInfo.totalItemsCount - 5
            } else {
                val last = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
                last >= listState.layoutInfo.totalItemsCount - 5
            }
        }.filter { it }.first()
        model.more()
    }
    LaunchedEffect(st.items) {
        // The open overlays are re-matched by key against the new items, so they show the fresh
        // instance, or close (null) if the message is gone.
        previewMessage = previewMessage?.let { current -> st.items.firstOrNull { it.key == current.key } }
        actionMessage = actionMessage?.let { current -> st.items.firstOrNull { it.key == current.key } }
    }
    val cats = listOf(
        "all" to "全部", "text" to "文字", "image" to "图片", "video" to "视频", "file" to "文件",
        "link" to "链接", "voice" to "语音", "sticker" to "贴纸"
    )
    Scaffold(
        topBar = {
            TelbenexBackTopBar(
                title = st.source?.title ?: "我的收藏",
                onBack = onBack,
                actions = savedMessagesTopBarActions(model, st)
            )
        }
    ) { pad ->
        savedMessagesContent(pad, model, stState, mediaGrid, gridState, uid, listState, onOpenMessage, cats, opening, actionMessageState, previewMessageState)
    }
    actionMessage?.let { message ->
        ModalBottomSheet(onDismissRequest = { actionMessage = null }) {
            // The last lambda opens the source conversation only when savedOrigin(uid) finds an
            // origin.
            savedMessagesSheetContent(message, onOpenMessage, { actionMessage = it }, { previewMessage = it }, { deleteMessage = it }) { m ->
                m.savedOrigin(uid)?.let { model.openSource(it, onOpenConversation) }
            }
        }
    }
    previewMessage?.let { FeatureMediaPreview(it) { previewMessage = null } }
    deleteMessage?.let {
        // Dismissing and confirming both close the dialog, and only confirming also reloads the
        // list.
        MessageDeleteDialog(listOf(it), false, false, { deleteMessage = null }, { deleteMessage = null; model.reload() })
    }
}

// endregion
