package com.telbenex.im.feature.call

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telbenex.im.core.di.AppContainer
import com.telbenex.im.core.rtc.CallUiState
import com.telbenex.im.domain.model.RecentCall
import com.telbenex.im.domain.model.User
import com.telbenex.im.domain.model.chatDisplayName
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Backs the recent-calls screen: it imports call history once on creation,
 * exposes that history with current contact names, and deletes entries.
 * `callState` exposes the call manager's current call state.
 */
class RecentCallsViewModel : ViewModel() {

    /**
     * Live snapshot of contacts. Combined with call history so a call entry to
     * a contact shows the contact's current display name. Other peers, or
     * contacts with a blank display name, fall back to the stored peer name.
     */
    val friends: StateFlow<List<User>> = AppContainer.contactRepository.observeFriends()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val calls: StateFlow<List<RecentCall>> =
        combine(AppContainer.recentCalls.observe(), friends) { calls, friends ->
            val byUid = friends.associate { it.userId to it.chatDisplayName() }
            calls.map { call -> call.copy(peerName = byUid[call.peerUid]?.takeIf { it.isNotBlank() } ?: call.peerName) }
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val callState: StateFlow<CallUiState> = AppContainer.callManager.state

    private val _error = MutableStateFlow<String?>(null)
    val error = _error.asStateFlow()

    private val _busy = MutableStateFlow(false)
    val busy = _busy.asStateFlow()

    /**
     * While this import runs, remove calls are ignored.
     */
    init {
        import()
    }

    /**
     * Runs one job at a time: a call made while busy is dropped without running, so its onDone
     * never fires. Each accepted call clears the previous error.
     */
    private fun work(onDone: () -> Unit = {}, block: suspend () -> Unit) {
        if (_busy.value) return
        _busy.value = true
        _error.value = null
        viewModelScope.launch {
            try {
                // onDone runs only after block returns normally, never on failure.
                block(); onDone()
            } catch (e: CancellationException) {
                // Rethrown so cancelling viewModelScope ends the job instead of showing an error.
                throw e
            } catch (e: Exception) {
                // Exceptions without a message still surface this generic text.
                _error.value = e.message ?: "操作失败，请重试"
            } finally {
                // Resets on success, failure and cancellation alike, so a failed job never blocks
                // later ones.
                _busy.value = false
            }
        }
    }

    fun import() = work { AppContainer.recentCalls.importHistory() }
    fun dismissError() { _error.value = null }

    /** Deletes the given entries and calls [done] once they are removed. */
    fun remove(ids: List<String>, done: () -> Unit) = work(done) {
        AppContainer.recentCalls.removeEntries(ids)
    }
}
