/*
 * Backs the privacy settings screen with one observed state: a load fetches presence visibility,
 * then the phone and ID search toggles, and each setter writes through the repository. The loading
 * and saving flags act as a lock, so every action returns early while another runs, and setters
 * are ignored until their part has loaded. Errors surface as a message.
 */
package com.telbenex.im.feature.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.telbenex.im.core.di.AppContainer
import com.telbenex.im.data.repository.ProfileRepository
import com.telbenex.im.ui.feedback.UserMessageText

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class PrivacySettingsViewModel(
    private val repository: ProfileRepository = AppContainer.profileRepository,
) : ViewModel() {
    private val _state = MutableStateFlow(PrivacySettingsUiState())
    val state: StateFlow<PrivacySettingsUiState> = _state

    init {
        refresh()
    }

    fun refresh() {
        // Returning while any request is pending keeps loads and saves from interleaving their
        // state updates.
        if (_state.value.loading || _state.value.saving) return
        _state.update { it.copy(loading = true) }
        viewModelScope.launch {
            try {
                // The two loads run in sequence and fail independently. A presence failure still
                // lets the search settings load, and each success sets its own loaded flag that
                // gates the matching setters.
                repository.loadPresenceVisibility()
                    .onSuccess { visible ->
                        _state.update { it.copy(presenceVisible = visible, presenceLoaded = true) }
                    }
                    .onFailure { error ->
                        _state.update { it.copy(presenceLoaded = false, message = error.message) }
                    }
                repository.loadPrivacySettings()
                    .onSuccess { settings ->
                        _state.update {
                            it.copy(
                                allowPhoneSearch = settings.allowPhoneSearch,
                                allowIdSearch = settings.allowIdSearch,
                                settingsLoaded = true,
                            )
                        }
                    }
                    .onFailure { error ->
                        _state.update {
                            it.copy(message = UserMessageText.normalize(error.message, "隐私设置加载失败，请重试"))
                        }
                    }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so it is not reported as a load error, and finally
                // still clears loading.
                throw error
            } catch (error: Exception) {
                _state.update {
                    it.copy(message = UserMessageText.normalize(error.message, "隐私设置加载失败，请重试"))
                }
            } finally {
                _state.update { it.copy(loading = false) }
            }
        }
    }

    fun setPresenceVisible(value: Boolean) {
        // The change is not optimistic: presenceVisible changes only in onSuccess, so the switch
        // keeps its old value until the save succeeds.
        if (_state.value.loading || _state.value.saving || !_state.value.presenceLoaded) return
        _state.update { it.copy(saving = true) }
        viewModelScope.launch {
            repository.savePresenceVisibility(value)
                .onSuccess {
                    _state.update { it.copy(presenceVisible = value, saving = false) }
                }
                .onFailure { error ->
                    _state.update {
                        it.copy(saving = false, message = error.message ?: "在线隐私保存失败")
                    }
                }
        }
    }

    fun setAllowPhoneSearch(value: Boolean) {
        if (_state.value.loading || _state.value.saving || !_state.value.settingsLoaded) return
        // The snapshot is taken before the optimistic update so that a failed save can restore the
        // earlier toggles.
        val old = _state.value
        _state.update { it.copy(allowPhoneSearch = value, saving = true, message = null) }
        saveOrRollback(old)
    }

    fun setAllowIdSearch(value: Boolean) {
        if (_state.value.loading || _state.value.saving || !_state.value.settingsLoaded) return
        val old = _state.value
        _state.update { it.copy(allowIdSearch = value, saving = true, message = null) }
        saveOrRollback(old)
    }

    fun consumeMessage() {
        _state.update { it.copy(message = null) }
    }

    // Saves the current toggles; on failure the toggles from [old] are restored.
    private fun saveOrRollback(old: PrivacySettingsUiState) {
        // This is read after the caller's update, so both toggles are sent together, including the
        // new one. For example, with phone=true and id=false, setAllowPhoneSearch(false) sends
        // (false, false), and on failure phone returns to true.
        val current = _state.value
        viewModelScope.launch {
            repository.updatePrivacySettings(current.allowPhoneSearch, current.allowIdSearch)
                .onSuccess {
                    _state.update { it.copy(saving = false) }
                }
                .onFailure { error ->
                    _state.update {
                        // Only the two toggles come from old; saving is cleared and the error
                        // text, or the fallback, becomes the message.
                        it.copy(
                            allowPhoneSearch = old.allowPhoneSearch,
                            allowIdSearch = old.allowIdSearch,
                            saving = false,
                            message = error.message ?: "隐私设置更新失败",
                        )
                    }
                }
        }
    }
}
