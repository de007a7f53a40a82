/*
 * Builds the contacts screen state by merging the friends and groups streams from the repositories
 * with a private status flow into one StateFlow. refresh() runs once at construction and reloads
 * both lists in parallel, keeping the first failure message. operate() runs caller-supplied
 * suspend work one at a time and records its error. Both skip re-entry through flags in status and
 * reset them in finally, so the UI leaves its busy state even on failure.
 */
package com.telbenex.im.feature.contacts

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telbenex.im.core.di.AppContainer
import com.telbenex.im.core.session.SessionManager
import com.telbenex.im.data.repository.ContactRepository
import com.telbenex.im.data.repository.GroupRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ContactsViewModel : ViewModel() {

    private val contactRepository: ContactRepository = AppContainer.contactRepository
    private val groupRepository: GroupRepository = AppContainer.groupRepository
    private val sessionManager: SessionManager = AppContainer.sessionManager

    /**
     * Local UI flags, kept apart from repository data and merged into ContactsUiState below.
     */
    private data class ContactStatus(
        val refreshing: Boolean = false,
        val error: String? = null,
        val myUid: Long = 0L,
        /** 操作进行中，用于防重 */
        val operating: Boolean = false,
    )

    /**
     * myUid is seeded from the session here and read again on each refresh.
     */
    private val status = MutableStateFlow(ContactStatus(myUid = sessionManager.uid))

    /**
     * Any emission from the three sources rebuilds the whole UI state; upstream stays collected
     * for 5 s after the last subscriber leaves.
     */
    val state: StateFlow<ContactsUiState> = combine(
        contactRepository.observeFriends(),
        groupRepository.observeGroups(),
        status,
    ) { friends, groups, st ->
        ContactsUiState(
            friends = friends,
            groups = groups,
            refreshing = st.refreshing,
            error = st.error,
            myUid = st.myUid,
            operating = st.operating,
        )
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5_000),
        initialValue = ContactsUiState(myUid = sessionManager.uid),
    )

    init { refresh() }

    fun clearError() { status.update { it.copy(error = null) } }

    /** 执行操作：防重 + 统一异常反馈 */
    fun operate(work: suspend () -> Unit) {
        // A second call while work is running is dropped, not queued.
        if (status.value.operating) return
        status.update { it.copy(operating = true, error = null) }
        viewModelScope.launch {
            try {
                work()
            } catch (e: CancellationException) {
                // Rethrown so that cancelling viewModelScope is not reported as an error.
                throw e
            } catch (e: Exception) {
                // Fallback text for exceptions without a message.
                status.update { it.copy(error = e.message ?: "操作失败，请重试") }
            } finally {
                status.update { it.copy(operating = false) }
            }
        }
    }

    fun refresh() {
        if (status.value.refreshing) return
        status.update { it.copy(refreshing = true, error = null, myUid = sessionManager.uid) }
        viewModelScope.launch {
            try {
                // Each refresh is wrapped in runCatching so one failure does not cancel the other;
                // a false return becomes IllegalStateException carrying the check message.
                val friendsResult = async {
                    runCatching {
                        check(contactRepository.refreshFriends()) { "通讯录刷新失败，请稍后重试" }
                    }
                }
                val groupsResult = async {
                    runCatching {
                        check(groupRepository.refreshGroups()) { "群列表刷新失败，请稍后重试" }
                    }
                }
                val results = listOf(friendsResult.await(), groupsResult.await())
                // A cancellation captured by runCatching is rethrown instead of shown as an error.
                results.filter { it.isFailure }
                    .mapNotNull { it.exceptionOrNull() }
                    .filterIsInstance<CancellationException>()
                    .firstOrNull()?.let { throw it }
                // If both fail, the friends message wins because it is first in the list; if both
                // succeed, null clears the error.
                val failure = results.firstOrNull { it.isFailure }?.exceptionOrNull()?.message
                status.update { it.copy(refreshing = false, error = failure) }
            } finally {
                // Resets refreshing even when a cancellation is rethrown above.
                status.update { it.copy(refreshing = false) }
            }
        }
    }
}
