/*
 * Lays out the visible pinned messages in a lazy column that takes the remaining space of the
 * parent Column and draws the chat wallpaper behind them. Each row goes through
 * PinnedMessageItemContent with the same shared menu and removal states.
 */
package com.telbenex.im.feature.chat

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.unit.dp
import com.telbenex.im.domain.model.ChatAppearancePreset
import com.telbenex.im.domain.model.Message
import com.telbenex.im.domain.model.PinCollection
import com.telbenex.im.domain.model.PinnedMessage
import com.telbenex.im.ui.theme.chatWallpaper

/**
 * The ColumnScope is passed in because weight can only be called within that scope.
 */
@Composable
internal fun PinnedMessagesListContent(
    scope: ColumnScope,
    listState: LazyListState,
    visible: List<PinnedMessage>,
    ownerUid: Long,
    preview: (Message) -> Unit,
    browserContext: Context,
    busy: Boolean,
    locate: (PinnedMessage) -> Unit,
    clipboard: ClipboardManager,
    collection: PinCollection,
    appearanceDelegate: State<ChatAppearancePreset>,
    actionPinDelegate: MutableState<Long?>,
    removingDelegate: MutableState<List<Long>>,
) {
    // Reading appearanceDelegate.value during composition means a change of preset recomposes the
    // list.
    LazyColumn(
        state = listState,
        modifier = with(scope) { Modifier.weight(1f) }.chatWallpaper(appearanceDelegate.value),
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Rows are keyed by pin id, so each row's remembered bubble bounds stay with its item when
        // items move or are removed.
        items(items = visible, key = { it.id }) { item ->
            PinnedMessageItemContent(item, ownerUid, preview, browserContext, actionPinDelegate, busy, locate, clipboard, collection, removingDelegate)
        }
    }
}
