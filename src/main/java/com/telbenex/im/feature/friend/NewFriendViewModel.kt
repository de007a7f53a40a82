/*
 * Loads the received friend requests into a StateFlow that the screen observes, reloading at start
 * and whenever FriendRequestNoticeCenter.popup emits. Accept and reject mark the request id as
 * working, call the repository and post a message, and on success they reload while keeping that
 * message. A generation counter lets only the latest reload apply its list and pending count.
 */
package com.telbenex.im.feature.friend

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.telbenex.im.core.di.AppContainer
import com.telbenex.im.core.friend.FriendRequestNoticeCenter
import com.telbenex.im.data.repository.ContactRepository
import com.telbenex.im.domain.model.FriendRequest

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class NewFriendViewModel : ViewModel() {
    private val repository = AppContainer.contactRepository
    private val _state = MutableStateFlow(NewFriendUiState())
    /**
     * Incremented by each refresh call; each launched load captures the value and compares it
     * after the repository returns.
     */
    private var refreshGeneration = 0

    val state: StateFlow<NewFriendUiState> = _state

    init {
        refresh()
        viewModelScope.launch {
            FriendRequestNoticeCenter.popup.collect { refresh() }
        }
    }

    fun refresh(clearMessage: Boolean = true) {
        val generation = ++refreshGeneration
        viewModelScope.launch {
            // Keeping the message lets a success text from handleRequest survive the reload it
            // triggers.
            _state.update { it.copy(loading = true, message = if (clearMessage) null else it.message) }
            val result = repository.loadReceivedRequests()
            // Only the most recently started reload applies its result.
            if (generation != refreshGeneration) return@launch
            result.onSuccess {
                // Requests with status 0 are counted; statuses 0, 1, 0 give a count of 2.
                FriendRequestNoticeCenter.setPendingCount(it.count { request -> request.status == 0 })
                _state.update { s -> s.copy(requests = it) }
            }.onFailure {
                _state.update { s -> s.copy(message = it.message ?: "加载失败") }
            }
            // A superseded load returns before this line, so loading stays true until the newest
            // load finishes.
            _state.update { it.copy(loading = false) }
        }
    }

    fun accept(request: FriendRequest) = handleRequest(request, accept = true)

    fun reject(request: FriendRequest) = handleRequest(request, accept = false)

    private fun handleRequest(request: FriendRequest, accept: Boolean) {
        // Ignores a repeat tap while the same request is in flight; the id is removed only after
        // the call ends, on success or failure.
        if (_state.value.workingRequestIds.contains(request.id)) return
        _state.update {
            it.copy(
                workingRequestIds = it.workingRequestIds + request.id,
                message = null,
            )
        }
        viewModelScope.launch {
            val result = if (accept) {
                repository.acceptRequest(request.id, request.fromId)
            } else {
                repository.rejectRequest(request.id)
            }
            result.onSuccess { message ->
                _state.update { it.copy(message = message.ifBlank { if (accept) "已同意" else "已拒绝" }) }
                // Passing false keeps the message just set instead of clearing it.
                refresh(clearMessage = false)
            }.onFailure { error ->
                _state.update { it.copy(message = error.message ?: "操作失败") }
            }
            _state.update { it.copy(workingRequestIds = it.workingRequestIds - request.id) }
        }
    }
}
