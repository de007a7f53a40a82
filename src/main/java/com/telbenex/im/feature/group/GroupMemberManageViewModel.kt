/*
 * Runs a group member management screen. Group and member data come from repository flows, while
 * the admin, kick and mute actions all go through operate. operate allows one action at a time,
 * reloads the group after a success and posts a message, which the UI shows and then clears with
 * consumeMessage.
 */
package com.telbenex.im.feature.group

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.telbenex.im.core.di.AppContainer
import com.telbenex.im.domain.model.Group
import com.telbenex.im.domain.model.GroupMember
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

class GroupMemberManageViewModel(
    private val groupId: Long,
) : ViewModel() {
    private val repository = AppContainer.groupRepository

    /**
     * The flow stays shared while collected and for five seconds after the last collector leaves;
     * it holds null until the repository emits a group.
     */
    val group = repository.observeGroup(groupId)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    val members = repository.observeMembers(groupId)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    private val _state = MutableStateFlow(GroupMemberManageUiState())
    val state: StateFlow<GroupMemberManageUiState> = _state.asStateFlow()

    init {
        // Fetches fresh group info and members as soon as the screen opens.
        refresh()
    }

    fun refresh() {
        viewModelScope.launchGroupRequest(
            onError = { message -> _state.update { it.copy(message = message) } },
        ) {
            // Group info is refreshed before members; a failure here only sets the message.
            repository.refreshGroupInfo(groupId)
            repository.refreshMembers(groupId)
        }
    }

    fun setAdmin(
        memberId: Long,
        admin: Boolean,
    ) {
        operate {
            if (admin) repository.addAdmin(groupId, memberId) else repository.removeAdmin(groupId, memberId)
        }
    }

    fun kick(memberId: Long) {
        operate { repository.kickMembers(groupId, listOf(memberId)) }
    }

    fun setMuted(
        memberId: Long,
        muted: Boolean,
    ) {
        // The row offers one mute length, a day; 解除禁言 ends it sooner.
        operate {
            // 24 * 60 gives 1440, the one-day length in minutes.
            if (muted) repository.muteMember(groupId, memberId, 24 * 60) else repository.unmuteMember(groupId, memberId)
        }
    }

    fun consumeMessage() {
        // Called once the UI has shown a message, so the same message is not shown again.
        _state.update { it.copy(message = null) }
    }

    private fun operate(block: suspend () -> Result<String>) {
        // Ignores a new action while one is marked running, so a double tap does not send the
        // request twice.
        if (_state.value.operating) return
        viewModelScope.launchGroupRequest(
            onError = { message -> _state.update { it.copy(operating = false, message = message) } },
        ) {
            _state.update { it.copy(operating = true, message = null) }
            block()
                .onSuccess { message ->
                    refresh()
                    // A blank reply becomes a default success text, and refresh reloads the
                    // members so the role or mute change appears.
                    _state.update { it.copy(operating = false, message = message.ifBlank { "操作成功" }) }
                }.onFailure { error ->
                    _state.update { it.copy(operating = false, message = error.message ?: "操作失败") }
                }
        }
    }

    class Factory(private val groupId: Long) : ViewModelProvider.Factory {
        /**
         * The cast is unchecked because create builds this view model whatever class is requested.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = GroupMemberManageViewModel(groupId) as T
    }
}
