/*
 * Holds the profile screen's state, seeded from the session's current fields and then mirrored
 * from the session's profile flow. Construction starts that collection and one refresh. A refresh
 * reloads through the repository and, on success, rebuilds the state from the session. Failure
 * text stays in message until consumeMessage clears it.
 */
package com.telbenex.im.feature.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.telbenex.im.core.di.AppContainer
import com.telbenex.im.core.session.SessionManager
import com.telbenex.im.data.repository.ProfileRepository
import com.telbenex.im.ui.feedback.UserMessageText

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ProfileViewModel(
    private val session: SessionManager = AppContainer.sessionManager,
    private val repository: ProfileRepository = AppContainer.profileRepository
) : ViewModel() {
    /**
     * Seeding from the session lets the screen show known data before the first refresh finishes.
     */
    private val _state = MutableStateFlow(
        ProfileUiState(
            uid = session.uid,
            username = session.username,
            nickname = session.nickname,
            avatar = session.avatar,
            phone = session.phone
        )
    )
    val state: StateFlow<ProfileUiState> = _state

    init {
        viewModelScope.launch {
            // Each emitted profile overwrites only the five user fields and keeps loading and
            // message, so an in-flight refresh is undisturbed.
            session.profile.collect { profile ->
                _state.update {
                    it.copy(
                        uid = profile.uid,
                        username = profile.username,
                        nickname = profile.nickname,
                        avatar = profile.avatar,
                        phone = profile.phone
                    )
                }
            }
        }
        // launch returns without waiting for the collection, so this refresh starts at once.
        refresh()
    }

    fun refresh() {
        // While a refresh is in flight, later calls return without effect.
        if (_state.value.loading) return
        _state.update { it.copy(loading = true, message = null) }
        viewModelScope.launch {
            try {
                repository.refreshProfile()
                    .onSuccess {
                        // Replaces the whole state, so message is cleared and loading is already
                        // false before finally runs.
                        _state.value = ProfileUiState(
                            uid = session.uid,
                            username = session.username,
                            nickname = session.nickname,
                            avatar = session.avatar,
                            phone = session.phone
                        )
                    }
                    .onFailure { error ->
                        _state.update {
                            it.copy(message = UserMessageText.normalize(error.message, "资料刷新失败，请重试"))
                        }
                    }
            } catch (e: CancellationException) {
                // Rethrown so that cancelling viewModelScope ends the coroutine instead of turning
                // into a message.
                throw e
            } catch (e: Exception) {
                // Covers exceptions thrown by refreshProfile itself, beyond the failures reported
                // through onFailure.
                _state.update {
                    it.copy(message = UserMessageText.normalize(e.message, "资料刷新失败，请重试"))
                }
            } finally {
                // Runs on success, failure and cancellation alike, so loading cannot stay true and
                // block later refreshes.
                _state.update { current -> current.copy(loading = false) }
            }
        }
    }

    /**
     * Clears message so that later reads of state no longer carry it.
     */
    fun consumeMessage() {
        _state.update { it.copy(message = null) }
    }

    fun logout() {
        // Goes through the shared AppContainer rather than the constructor dependencies, and
        // changes none of this view model's state.
        AppContainer.authRepository.logout()
    }
}
