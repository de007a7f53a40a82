/*
 * Wraps closeSavedSearch in a no-argument function object holding the keyboard controller, search
 * model and selection state, so each invoke closes the saved search with those values.
 */
package com.telbenex.im.feature.chat

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.telbenex.im.feature.saved.SavedChatSearchViewModel

private class CloseSavedSearchAction(
    private val keyboardController: SoftwareKeyboardController?,
    private val savedSearchModel: SavedChatSearchViewModel,
    private val selectionMode: MutableState<Boolean>,
    private val selectedMsgIds: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() = closeSavedSearch(keyboardController, savedSearchModel, selectionMode, selectedMsgIds)
}
