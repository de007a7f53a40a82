/*
 * Jumps to the message a reply quotes by storing its id as the pending jump target. If saved-chat
 * search is active, it is first closed through closeSavedSearch, which also receives the selection
 * state.
 */
package com.telbenex.im.feature.chat

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.telbenex.im.feature.saved.SavedChatSearchState
import com.telbenex.im.feature.saved.SavedChatSearchViewModel

internal class ReplyJumpHandler(
    private val savedSearch: SavedChatSearchState,
    private val keyboardController: SoftwareKeyboardController?,
    private val savedSearchModel: SavedChatSearchViewModel,
    private val selectionMode: MutableState<Boolean>,
    private val selectedMsgIds: MutableState<Set<String>>,
    private val pendingJumpMsgId: MutableState<String>
) : (String) -> Unit {
    override fun invoke(replyMsgId: String) {
        if (savedSearch.active) {
            closeSavedSearch(keyboardController, savedSearchModel, selectionMode, selectedMsgIds)
        }
        // This overwrites any earlier pending target.
        pendingJumpMsgId.value = replyMsgId
    }
}
