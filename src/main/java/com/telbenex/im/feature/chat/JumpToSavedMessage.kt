/*
 * Moves the chat list to a given message: it closes an active saved search, reveals the message,
 * scrolls to its index and highlights it. It returns true on success and false when the message is
 * not in the loaded list. pinJumpInProgress stays true for the whole jump and is reset in finally,
 * so it also clears on early return, exceptions or cancellation.
 */
package com.telbenex.im.feature.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.telbenex.im.domain.model.Message
import com.telbenex.im.feature.saved.SavedChatSearchState
import com.telbenex.im.feature.saved.SavedChatSearchViewModel

internal suspend fun jumpToSavedMessage(
    savedSearch: SavedChatSearchState,
    viewModel: ChatRoomViewModel,
    message: Message,
    listState: LazyListState,
    keyboardController: SoftwareKeyboardController?,
    savedSearchModel: SavedChatSearchViewModel,
    selectionMode: MutableState<Boolean>,
    selectedMsgIds: MutableState<Set<String>>,
    pinJumpInProgress: MutableState<Boolean>,
): Boolean {
    if (savedSearch.active) closeSavedSearch(keyboardController, savedSearchModel, selectionMode, selectedMsgIds)
    pinJumpInProgress.value = true
    try {
        viewModel.revealLocalMessage(message.identity)
        val index = viewModel.messages.value.indexOfFirst { it.key == message.key }
        // A result of -1 means no loaded message has a matching key, so nothing is scrolled or
        // highlighted.
        if (index < 0) return false
        listState.animateScrollToItem(index)
        // Highlight the target, then let two frames pass before the jump counts as finished.
        viewModel.highlightMessage(message.identity)
        withFrameNanos { }; withFrameNanos { }
        return true
    } finally {
        pinJumpInProgress.value = false
    }
}
