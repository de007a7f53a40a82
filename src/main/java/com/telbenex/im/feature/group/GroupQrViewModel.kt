/*
 * Loads a group's join QR token once, when the view model is created, and exposes the QR content,
 * loading and saving flags, and a one-shot message as a StateFlow. The screen reports save
 * progress through markSaving, notifySaved and notifySaveFailed, and clears shown messages with
 * consumeMessage.
 */
package com.telbenex.im.feature.group

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.telbenex.im.core.di.AppContainer
import com.telbenex.im.ui.components.groupJoinQrContent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class GroupQrViewModel(private val groupId: Long) : ViewModel() {
    private val repository = AppContainer.groupRepository
    private val _state = MutableStateFlow(GroupQrUiState())
    val state: StateFlow<GroupQrUiState> = _state

    init {
        // Runs once per view model. Any failure, including getOrThrow on a failed Result, ends
        // loading and shows the normalized error text, and the QR content stays empty.
        viewModelScope.launchGroupRequest(
            onError = { message -> _state.update { it.copy(loading = false, message = message) } },
        ) {
            _state.update { it.copy(loading = true) }
            val token = repository.fetchGroupQrToken(groupId).getOrThrow()
            _state.update {
                it.copy(
                    qrContent = groupJoinQrContent(groupId, token),
                    loading = false,
                )
            }
        }
    }

    fun consumeMessage() {
        _state.update { it.copy(message = null) }
    }

    fun markSaving(saving: Boolean) {
        _state.update { it.copy(saving = saving) }
    }

    fun notifySaved() {
        _state.update { it.copy(saving = false, message = "二维码已保存到相册") }
    }

    fun notifySaveFailed(error: String?) {
        // A null error falls back to a fixed failure text. Both notify methods also clear saving,
        // so the save flag resets whatever the outcome.
        _state.update { it.copy(saving = false, message = error ?: "保存失败") }
    }

    class Factory(
        private val groupId: Long,
    ) : ViewModelProvider.Factory {
        /**
         * modelClass is ignored, so this factory always builds a GroupQrViewModel for its groupId.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return GroupQrViewModel(groupId) as T
        }
    }
}
