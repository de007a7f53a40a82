/*
 * Holds the blocked-user screen state in one StateFlow and loads the list once on creation and
 * again on each refresh call. Unblocking allows only one request at a time, guarded by
 * workingUserId. On success it removes that user from the current list locally instead of
 * reloading. Every outcome writes a user-facing message into state, which the UI clears with
 * consumeMessage.
 */
package com.telbenex.im.feature.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telbenex.im.core.di.AppContainer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class BlackListViewModel : ViewModel() {
    private val repository = AppContainer.contactRepository

    private val _state = MutableStateFlow(BlackListUiState())
    val state: StateFlow<BlackListUiState> = _state

    init {
        refresh()
    }

    fun refresh() {
        // Clears any earlier message first so a stale error is not shown alongside the new loading
        // state.
        _state.update { it.copy(loading = true, message = null) }
        viewModelScope.launch {
            repository.loadBlockList()
                .onSuccess { users ->
                    _state.update { it.copy(users = users, loading = false) }
                }
                .onFailure { err ->
                    _state.update {
                        it.copy(loading = false, message = err.message ?: "黑名单加载失败")
                    }
                }
        }
    }

    fun unblock(userId: Long) {
        // Ignores clicks while any unblock is pending, so at most one request runs; a second
        // user's click is dropped, not queued.
        if (_state.value.workingUserId != null) return
        _state.update { it.copy(workingUserId = userId, message = null) }
        viewModelScope.launch {
            repository.unblockFriend(userId)
                .onSuccess { msg ->
                    val updated = _state.value.users.filterNot { it.userId == userId }
                    _state.update {
                        it.copy(
                            users = updated,
                            workingUserId = null,
                            message = msg.ifBlank { "已移出黑名单" }
                        )
                    }
                }
                .onFailure { err ->
                    _state.update {
                        it.copy(workingUserId = null, message = err.message ?: "移出黑名单失败")
                    }
                }
        }
    }

    fun consumeMessage() {
        _state.update { it.copy(message = null) }
    }
}
