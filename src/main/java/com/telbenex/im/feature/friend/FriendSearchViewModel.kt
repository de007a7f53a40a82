/*
 * Runs a user search for the friend screen and publishes each step as a FriendSearchUiState
 * through a StateFlow. Typing cancels the running search, and search() starts one coroutine that
 * calls the injected searchUsers, which defaults to AppContainer's contact repository, then fills
 * results or an error and clears loading.
 */
package com.telbenex.im.feature.friend

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.telbenex.im.core.di.AppContainer
import com.telbenex.im.domain.model.User

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class FriendSearchViewModel(
    private val searchUsers: suspend (String) -> Result<List<User>> = { keyword ->
        AppContainer.contactRepository.searchUsers(keyword)
    }
) : ViewModel() {
    private val _state = MutableStateFlow(FriendSearchUiState())
    val state: StateFlow<FriendSearchUiState> = _state
    // Kept so an edit or new search can cancel the previous request.
    private var searchJob: Job? = null

    fun onKeywordChange(value: String) {
        searchJob?.cancel()
        _state.update { it.copy(keyword = value, searched = false, results = emptyList(), error = null, loading = false) }
    }

    fun search() {
        val keyword = _state.value.keyword.trim()
        // A keyword like "   " trims to empty, so the results are cleared without calling
        // searchUsers.
        if (keyword.isBlank()) {
            searchJob?.cancel()
            _state.update { it.copy(searched = false, results = emptyList(), error = null, loading = false) }
            return
        }
        // Calls made while a request is loading are ignored rather than restarting it.
        if (_state.value.loading) return

        searchJob?.cancel()
        _state.update { it.copy(loading = true, searched = true, error = null, results = emptyList()) }
        searchJob = viewModelScope.launch {
            try {
                val result = searchUsers(keyword)
                // Throws if the job was cancelled meanwhile, so a stale result cannot overwrite
                // newer state.
                ensureActive()
                result
                    .onSuccess { users ->
                        _state.update {
                            it.copy(results = users, error = null)
                        }
                    }
                    .onFailure { error ->
                        _state.update {
                            it.copy(
                                results = emptyList(),
                                // Blank messages fall back to a generic text
                                error = error.message?.takeIf { message -> !message.isBlank() }
                                    ?: "搜索失败，请稍后重试"
                            )
                        }
                    }
            } catch (error: CancellationException) {
                // Rethrown so that cancellation is not reported as a network error below.
                throw error
            } catch (error: Exception) {
                // A cancelled job rethrows here instead of writing an error.
                ensureActive()
                _state.update {
                    it.copy(
                        results = emptyList(),
                        error = "搜索失败，请检查网络后重试"
                    )
                }
            } finally {
                // A cancelled job leaves loading alone, because the call that cancelled it already
                // reset loading.
                if (isActive) {
                    _state.update { it.copy(loading = false) }
                }
            }
        }
    }
}
