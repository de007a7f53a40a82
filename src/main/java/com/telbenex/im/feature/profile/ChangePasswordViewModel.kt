/*
 * Holds the change-password form in one state flow. The three field setters clear any message.
 * submit checks that the new and confirm fields match, then calls the profile repository in the
 * view model's scope. It reports the outcome through message and resets loading after either
 * result.
 */
package com.telbenex.im.feature.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.telbenex.im.core.di.AppContainer

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ChangePasswordViewModel : ViewModel() {
  private val repository = AppContainer.profileRepository
  private val _state = MutableStateFlow(ChangePasswordUiState())
  val state: StateFlow<ChangePasswordUiState> = _state

  fun onOldChange(value: String) = _state.update { it.copy(oldPassword = value, message = null) }
  fun onNewChange(value: String) = _state.update { it.copy(newPassword = value, message = null) }
  fun onConfirmChange(value: String) = _state.update { it.copy(confirmPassword = value, message = null) }

  fun submit(onSuccess: () -> Unit) {
    // Snapshot taken before launch, so edits made while the request runs do not change the
    // passwords sent.
    val ui = state.value
    if (ui.newPassword != ui.confirmPassword) { _state.update { it.copy(message = "两次新密码不一致") }; return }
    viewModelScope.launch {
      _state.update { it.copy(loading = true, message = null) }
      repository.changePassword(ui.oldPassword, ui.newPassword)
        .onSuccess { _state.update { it.copy(message = "密码已修改") }; onSuccess() }
        .onFailure { _state.update { state -> state.copy(message = it.message ?: "修改失败") } }
      _state.update { it.copy(loading = false) }
    }
  }
}
