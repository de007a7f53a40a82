/*
 * Transfers group ownership to another member and exposes the group's member list, an operating
 * flag and a one-shot message. transferTo checks its input, sets operating, calls the repository,
 * then runs onSuccess on success or stores an error message, and finally clears operating. The
 * screen clears shown messages through consumeMessage.
 */
package com.telbenex.im.feature.group

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.telbenex.im.core.di.AppContainer
import com.telbenex.im.domain.model.GroupMember
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class GroupTransferOwnerViewModel(private val groupId: Long) : ViewModel() {
    private val repository = AppContainer.groupRepository
    private val _state = MutableStateFlow(GroupTransferUiState())
    val state: StateFlow<GroupTransferUiState> = _state

    /**
     * The repository flow is shared while it is collected and kept alive for 5 seconds after the
     * last collector leaves. Until its first emission the list is empty.
     */
    val members: StateFlow<List<GroupMember>> = repository.observeMembers(groupId)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    fun transferTo(memberId: Long, onSuccess: () -> Unit) {
        // Ignores non-positive ids, the signed-in user's own uid, and calls made while a transfer
        // is still running, so repeated taps cannot start a second request.
        if (memberId <= 0 || memberId == AppContainer.sessionManager.uid || _state.value.operating) return
        _state.update { it.copy(operating = true, message = null) }
        viewModelScope.launch {
            val result = repository.transferOwnership(groupId, memberId)
            if (result.isSuccess) onSuccess()
            result.exceptionOrNull()?.let { error ->
                _state.update { it.copy(message = error.message ?: "转让失败") }
            }
            // operating is reset only after onSuccess has run or the error message has been set.
            _state.update { it.copy(operating = false) }
        }
    }

    fun consumeMessage() {
        _state.update { it.copy(message = null) }
    }

    class Factory(private val groupId: Long) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return GroupTransferOwnerViewModel(groupId) as T
        }
    }
}
