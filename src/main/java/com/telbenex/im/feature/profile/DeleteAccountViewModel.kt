/*
 * Drives account deletion. The user must toggle agreement first; then deleteAccount sets loading
 * and calls the auth repository, ending in deleted or an error message.
 */
package com.telbenex.im.feature.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.telbenex.im.core.di.AppContainer

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class DeleteAccountViewModel : ViewModel() {
  private val repository = AppContainer.authRepository
  private val _state = MutableStateFlow(DeleteAccountUiState())
  val state: StateFlow<DeleteAccountUiState> = _state

  fun toggleAgreed() {
    _state.update { it.copy(agreed = !it.agreed, message = null) }
  }

  fun deleteAccount() {
    // Loading is set before the coroutine starts, so a repeated call during a request returns here
    // without sending a second one.
    if (_state.value.loading) return
    if (!_state.value.agreed) {
      _state.update { it.copy(message = "请先勾选确认已阅读注销风险") }
      return
    }
    _state.update { it.copy(loading = true, message = null) }
    viewModelScope.launch {
      repository.deleteAccount()
        .onSuccess { _state.update { it.copy(deleted = true, loading = false) } }
        .onFailure { error -> _state.update { it.copy(loading = false, message = error.message ?: "注销失败") } }
    }
  }

  /**
   * Clears the message once the screen has shown it.
   */
  fun consumeMessage() {
    _state.update { it.copy(message = null) }
  }
}
