/*
 * Loads the friend's detail once, when the ViewModel is created, to prefill an editable remark,
 * then saves the trimmed remark through ContactRepository. Every change goes through
 * _state.update, so the UI watches a single EditFriendRemarkUiState. save sets saving, then either
 * saved or an error message. Factory exists because the ViewModel needs friendId in its
 * constructor.
 */
package com.telbenex.im.feature.friend

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.telbenex.im.core.di.AppContainer
import com.telbenex.im.data.repository.ContactRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class EditFriendRemarkViewModel(
    private val friendId: Long
) : ViewModel() {
    private val repository: ContactRepository = AppContainer.contactRepository
    private val _state = MutableStateFlow(EditFriendRemarkUiState())
    val state: StateFlow<EditFriendRemarkUiState> = _state

    init {
        // If loading the detail fails, nothing is updated and the remark keeps its default value.
        viewModelScope.launch {
            repository.detail(friendId)
                .onSuccess { detail ->
                    // Prefer a non-blank remark, otherwise fall back to the nickname
                    val remark = detail.remark?.takeUnless { it.isBlank() } ?: detail.nickname
                    _state.update { current ->
                        current.copy(remark = remark)
                    }
                }
        }
    }

    fun onRemarkChange(value: String) {
        // Input beyond 20 characters is cut, so a pasted 25-character remark keeps its first 20.
        // Each edit also clears any earlier error.
        _state.update { current -> current.copy(remark = value.take(20), error = null) }
    }

    fun save() {
        // The remark is read and trimmed before the coroutine starts, so edits made after tapping
        // save are not sent. A remark of only spaces is sent as an empty string.
        val remark = _state.value.remark.trim()
        viewModelScope.launch {
            _state.update { current -> current.copy(saving = true, error = null) }
            repository.remarkFriend(friendId, remark)
                .onSuccess {
                    _state.update { done -> done.copy(saving = false, saved = true) }
                }
                .onFailure { error ->
                    _state.update { failed ->
                        failed.copy(saving = false, error = error.message ?: "备注设置失败")
                    }
                }
        }
    }

    class Factory(
        private val friendId: Long
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = EditFriendRemarkViewModel(friendId) as T
    }
}
