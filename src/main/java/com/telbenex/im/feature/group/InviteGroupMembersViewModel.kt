/*
 * Holds the state of a screen that invites friends into one group. Friends and current members
 * come from repository flows exposed as StateFlows, while selection and request status live in one
 * private MutableStateFlow published read-only. Construction refreshes both lists, toggleMember
 * edits the selection, invite sends it and records the outcome, and consumeMessage clears the
 * text.
 */
package com.telbenex.im.feature.group

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.telbenex.im.core.di.AppContainer
import com.telbenex.im.data.repository.ContactRepository
import com.telbenex.im.data.repository.GroupRepository
import com.telbenex.im.domain.model.GroupMember
import com.telbenex.im.domain.model.User
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

class InviteGroupMembersViewModel(private val groupId: Long) : ViewModel() {
    private val contactRepository: ContactRepository = AppContainer.contactRepository
    private val groupRepository: GroupRepository = AppContainer.groupRepository

    /**
     * Upstream collection stops 5 seconds after the last subscriber leaves, and the value is an
     * empty list until the first emission.
     */
    val friends: StateFlow<List<User>> = contactRepository.observeFriends()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val members: StateFlow<List<GroupMember>> = groupRepository.observeMembers(groupId)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    private val _state = MutableStateFlow(InviteGroupMembersUiState())
    val state: StateFlow<InviteGroupMembersUiState> = _state.asStateFlow()

    init {
        // Friends are refreshed before members, and a reported error is stored as message.
        viewModelScope.launchGroupRequest(
            onError = { msg -> _state.update { it.copy(message = msg) } },
        ) {
            contactRepository.refreshFriends()
            groupRepository.refreshMembers(groupId)
        }
    }

    fun toggleMember(userId: Long) {
        _state.update { current ->
            current.copy(
                selectedIds = if (current.selectedIds.contains(userId)) {
                    // With {1, 2} selected, toggling id 2 gives {1} and toggling id 3 gives {1, 2,
                    // 3}.
                    current.selectedIds - userId
                } else {
                    current.selectedIds + userId
                },
            )
        }
    }

    fun invite() {
        // The selection is copied here, so toggles made after this call do not change the request.
        val selected = _state.value.selectedIds.toList()
        // Returns early while an earlier invite is still marked inviting.
        if (_state.value.inviting) return
        viewModelScope.launchGroupRequest(
            onError = { msg -> _state.update { it.copy(inviting = false, message = msg) } },
        ) {
            _state.update { it.copy(inviting = true, message = null) }
            groupRepository.inviteMembers(groupId, selected)
                .onSuccess {
                    _state.update { current ->
                        current.copy(inviting = false, invited = true, message = "邀请已发送")
                    }
                }
                .onFailure { error ->
                    _state.update { it.copy(inviting = false, message = error.message ?: "邀请失败") }
                }
        }
    }

    fun consumeMessage() {
        _state.update { it.copy(message = null) }
    }

    /**
     * Passes groupId into the constructor; the cast is unchecked and ignores modelClass.
     */
    class Factory(private val groupId: Long) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            InviteGroupMembersViewModel(groupId) as T
    }
}
