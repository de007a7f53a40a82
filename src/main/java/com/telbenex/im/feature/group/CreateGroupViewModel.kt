/*
 * Drives the create-group screen: friends come from the contact repository as a flow and are
 * refreshed once at construction. Name edits and member toggles each update a single state flow,
 * and create() snapshots that state and passes the name and member ids to the group repository.
 * The result is written back as the created group or as a message, which the UI clears with
 * consumeMessage().
 */
package com.telbenex.im.feature.group

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.telbenex.im.core.di.AppContainer
import com.telbenex.im.data.repository.ContactRepository
import com.telbenex.im.data.repository.GroupRepository
import com.telbenex.im.domain.model.User

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

class CreateGroupViewModel : ViewModel() {
    private val contactRepository: ContactRepository = AppContainer.contactRepository
    private val groupRepository: GroupRepository = AppContainer.groupRepository
    /**
     * Stays subscribed upstream for five seconds after the last collector leaves, and holds an
     * empty list until the repository first emits.
     */
    val friends: StateFlow<List<User>> =
        contactRepository.observeFriends().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    private val _state = MutableStateFlow(CreateGroupUiState())
    val state: StateFlow<CreateGroupUiState> = _state.asStateFlow()

    init {
        // The handler lambda stores whatever message it receives into state so the screen can show
        // it.
        viewModelScope.launchGroupRequest({ message -> _state.update { it.copy(message = message) } }) { contactRepository.refreshFriends() }
    }

    fun updateName(name: String) {
        // Cut to 25 chars without leaving a dangling high surrogate at the end
        val trimmed = name.take(25).dropLastWhile { it.isHighSurrogate() }
        _state.update { it.copy(groupName = trimmed) }
    }

    fun toggleMember(userId: Long) = _state.update {
        // Toggling the same id twice returns the set to its earlier contents, so an id can never
        // appear twice.
        it.copy(selectedIds = if (userId in it.selectedIds) it.selectedIds - userId else it.selectedIds + userId)
    }

    fun create() {
        // Name and members are read once here, so edits made after this call do not change the
        // request.
        val snapshot = _state.value
        if (snapshot.creating) return
        // This handler also resets creating so that a later create() call is not blocked by the
        // guard above.
        viewModelScope.launchGroupRequest({ message -> _state.update { it.copy(creating = false, message = message) } }) {
            _state.update { it.copy(creating = true, message = null) }
            groupRepository.createGroup(snapshot.groupName, snapshot.selectedIds.toList())
                .onSuccess { group -> _state.update { it.copy(creating = false, createdGroup = group) } }
                .onFailure { error -> _state.update { it.copy(creating = false, message = error.message ?: "创建群聊失败") } }
        }
    }

    /**
     * Clears the message so the same text is not delivered again to collectors of state.
     */
    fun consumeMessage() = _state.update { it.copy(message = null) }
}
