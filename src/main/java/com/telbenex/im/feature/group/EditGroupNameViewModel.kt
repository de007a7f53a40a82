/*
 * Keeps the editable name of one group in a single state flow that the screen observes. The init
 * block loads the stored name once, onNameChange rewrites it as the user types, and save checks it
 * and either stops early or sends it to the repository. Each step reports its outcome through the
 * name, saving, saved and error fields.
 */
package com.telbenex.im.feature.group

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.telbenex.im.core.di.AppContainer
import com.telbenex.im.data.repository.GroupRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class EditGroupNameViewModel(
    private val groupId: Long
) : ViewModel() {
    private val repository: GroupRepository = AppContainer.groupRepository

    private val _state = MutableStateFlow(EditGroupNameUiState())
    val state: StateFlow<EditGroupNameUiState> = _state

    init {
        viewModelScope.launch {
            // Takes only the first non-null group, so later repository updates never overwrite
            // what the user has typed.
            val group = repository.observeGroup(groupId).filterNotNull().first()
            _state.update { it.copy(name = group.name, originalName = group.name) }
        }
    }

    /**
     * Any edit also clears an error left by an earlier save.
     */
    fun onNameChange(value: String) {
        // Limit to 25 chars without leaving a dangling high surrogate at the end
        _state.update { it.copy(name = value.take(25).dropLastWhile { c -> c.isHighSurrogate() }, error = null) }
    }

    fun save() {
        val uiState = _state.value
        // The trimmed text is both checked and sent, so "  Team " is saved as "Team".
        val value = uiState.name.trim()
        if (value.isEmpty()) {
            _state.update { it.copy(error = "请输入群名称") }
            return
        }
        // An unchanged name counts as saved without calling the repository.
        if (value == uiState.originalName) {
            _state.update { it.copy(saved = true) }
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(saving = true, error = null) }
            // On failure the exception message is shown, or a fixed message when the message is
            // null.
            repository.updateGroupInfo(groupId, value, avatar = null, notice = null)
                .onSuccess { _state.update { state -> state.copy(saving = false, saved = true) } }
                .onFailure { error -> _state.update { state -> state.copy(saving = false, error = error.message ?: "修改失败") } }
        }
    }

    /**
     * Needed because the view model takes a groupId and has no no-argument constructor.
     */
    class Factory(private val groupId: Long) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = EditGroupNameViewModel(groupId) as T
    }
}
