/*
 * Drives a screen for removing members from one group. Group and member data come from repository
 * flows held as state flows, and removableMembers combines the two to leave out the owner.
 * Construction starts a refresh of the group info and then of the members. The selection lives in
 * the UI state, and removeSelected kicks the chosen ids and writes its progress, outcome and
 * message into that same state.
 */
package com.telbenex.im.feature.group

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.telbenex.im.core.di.AppContainer
import com.telbenex.im.data.repository.GroupRepository
import com.telbenex.im.domain.model.Group
import com.telbenex.im.domain.model.GroupMember
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

class RemoveGroupMembersViewModel(private val groupId: Long) : ViewModel() {
    private val groupRepository: GroupRepository = AppContainer.groupRepository
    /**
     * Null and the empty list are the values until the repository emits. Each upstream stays
     * collected for 5 seconds after its last subscriber leaves.
     */
    val group: StateFlow<Group?> = groupRepository.observeGroup(groupId).stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)
    val members: StateFlow<List<GroupMember>> = groupRepository.observeMembers(groupId).stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    // Every member except the group owner can be removed.
    val removableMembers: StateFlow<List<GroupMember>> = combine(group, members) { currentGroup, currentMembers ->
        val ownerId = currentGroup?.ownerId ?: 0L
        currentMembers.filter { member -> member.userId != ownerId }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    private val _state = MutableStateFlow(RemoveGroupMembersUiState())
    val state: StateFlow<RemoveGroupMembersUiState> = _state.asStateFlow()

    init {
        // The message callback writes any error message from either refresh into state.message.
        viewModelScope.launchGroupRequest({ message -> _state.update { it.copy(message = message) } }) {
            groupRepository.refreshGroupInfo(groupId)
            groupRepository.refreshMembers(groupId)
        }
    }

    fun toggleMember(userId: Long) {
        _state.update { current ->
            current.copy(
                selectedIds = if (current.selectedIds.contains(userId)) current.selectedIds - userId else current.selectedIds + userId
            )
        }
    }

    fun removeSelected() {
        // The ids are copied before the launch, so toggles made during the request don't change
        // which members are kicked.
        val ids = _state.value.selectedIds.toList()
        if (ids.isEmpty() || _state.value.removing) return
        // If the callback fires, it also clears removing, so a later call can pass the guard
        // again.
        viewModelScope.launchGroupRequest({ message -> _state.update { it.copy(removing = false, message = message) } }) {
            _state.update { it.copy(removing = true, message = null) }
            groupRepository.kickMembers(groupId, ids)
                .onSuccess { _state.update { state -> state.copy(removing = false, removed = true, message = "已移除成员") } }
                .onFailure { error -> _state.update { state -> state.copy(removing = false, message = error.message ?: "移除失败") } }
        }
    }

    fun consumeMessage() { _state.update { it.copy(message = null) } }
    class Factory(private val groupId: Long) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = RemoveGroupMembersViewModel(groupId) as T
    }
}
