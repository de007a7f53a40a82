/*
 * Holds the nickname draft in a StateFlow that starts from the session's nickname and saves it
 * through the profile repository. Typing clears any error; saving trims the text, rejects blanks,
 * marks saving, then records success or the failure's message.
 */
package com.telbenex.im.feature.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telbenex.im.core.di.AppContainer
import com.telbenex.im.data.repository.ProfileRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class EditNicknameViewModel : ViewModel() {
    private val repository: ProfileRepository = AppContainer.profileRepository
    private val _state = MutableStateFlow(EditNicknameUiState(nickname = AppContainer.sessionManager.nickname))
    val state: StateFlow<EditNicknameUiState> = _state

    fun onNicknameChange(value: String) {
        _state.update { it.copy(nickname = value, error = null) }
    }

    fun save() {
        // Ignores repeated save calls while one is still in flight.
        if (_state.value.saving) return
        val nickname = _state.value.nickname.trim()
        if (nickname.isBlank()) {
            _state.update { it.copy(error = "昵称不能为空") }
            return
        }
        // Saving is set before launching, so the guard above blocks a second call at once.
        _state.update { it.copy(saving = true, error = null) }
        viewModelScope.launch {
            // A failure with no message falls back to a fixed text, and saved stays false.
            repository.updateNickname(nickname)
                .onSuccess { _state.update { it.copy(saving = false, saved = true) } }
                .onFailure { _state.update { current -> current.copy(saving = false, error = it.message ?: "昵称更新失败") } }
        }
    }
}
