/*
 * Keeps the moment-notification list in a StateFlow for the UI. The first page comes from refresh
 * and later pages from loadMore using the page cursor. Each fetched page is shown at once, and its
 * actions are patched in later by a separate coroutine. When refresh runs with markRead, it also
 * syncs read state with the server. Each request saves the session uid first and discards its
 * results if the uid has changed.
 */
package com.telbenex.im.feature.moments

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telbenex.im.core.di.AppContainer
import com.telbenex.im.core.session.MomentsNoticeStore
import com.telbenex.im.data.repository.MomentsRepository
import com.telbenex.im.domain.model.MomentNotify
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MomentNotifyViewModel(
    private val repository: MomentsRepository = AppContainer.momentsRepository
) : ViewModel() {
    private val _state = MutableStateFlow(MomentNotifyUiState())
    val state: StateFlow<MomentNotifyUiState> = _state.asStateFlow()
    // A mark-read refresh requested while loading is replayed once the current load finishes.
    private var refreshPending = false

    init {
        // Opening this view model marks every notification as read.
        refresh(markRead = true)
    }

    fun refresh(markRead: Boolean = false) {
        if (_state.value.loading) {
            // A plain refresh asked for during a load is dropped. Any number of mark-read requests
            // collapse into the single refreshPending flag.
            if (markRead) refreshPending = true
            return
        }
        _state.update { it.copy(loading = true, message = null, loadError = null) }
        viewModelScope.launch {
            // The revision is taken before any network call and is passed to clearIfUnchanged only
            // after read-all succeeds.
            val noticeRevision = MomentsNoticeStore.currentRevision()
            val requestUid = AppContainer.sessionManager.uid
            try {
                val page = repository.notifyList().getOrThrow()
                if (requestUid != AppContainer.sessionManager.uid) {
                    // This exception skips the error message and is rethrown at 54. The finally
                    // block still clears loading, but the rethrow ends the coroutine before the
                    // pending check at 65.
                    throw CancellationException("Session changed")
                }
                _state.update { it.copy(items = page.items, nextCursor = page.nextCursor) }
                resolveActions(page.items)
                if (markRead) {
                    repository.readAllNotify().getOrThrow()
                    if (requestUid != AppContainer.sessionManager.uid) {
                        throw CancellationException("Session changed")
                    }
                    MomentsNoticeStore.clearIfUnchanged(noticeRevision)
                    // Items are flagged read locally rather than refetched, which includes any
                    // rows loadMore appended meanwhile.
                    _state.update { state -> state.copy(items = state.items.map { it.copy(isRead = true) }) }
                }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                _state.update {
                    it.copy(
                        message = error.message ?: "通知加载失败，请重试",
                        loadError = "消息加载或已读同步失败，请重试"
                    )
                }
            } finally {
                _state.update { it.copy(loading = false) }
            }
            // This runs after finally has reset loading, so the replayed refresh gets past the
            // loading guard.
            if (refreshPending && requestUid == AppContainer.sessionManager.uid) {
                refreshPending = false
                refresh(markRead = true)
            }
        }
    }

    fun loadMore() {
        val cursor = _state.value.nextCursor
        // A null or blank cursor means there are no more pages.
        if (cursor.isNullOrBlank() || _state.value.loadingMore) return
        viewModelScope.launch {
            _state.update { it.copy(loadingMore = true, message = null) }
            repository.notifyList(cursor)
                .onSuccess { page ->
                    _state.update { state -> state.copy(loadingMore = false, items = state.items + page.items, nextCursor = page.nextCursor) }
                    resolveActions(page.items)
                }
                .onFailure { error ->
                    _state.update { it.copy(loadingMore = false, message = error.message ?: "加载更多失败") }
                }
        }
    }

    private fun resolveActions(items: List<MomentNotify>) {
        // The uid is saved here so that a result arriving after a session switch is ignored.
        val requestUid = AppContainer.sessionManager.uid
        viewModelScope.launch {
            val resolved = try {
                repository.resolveNotificationActions(items, requestUid)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                return@launch
            }
            if (resolved.isEmpty() || requestUid != AppContainer.sessionManager.uid) return@launch
            _state.update { state ->
                state.copy(items = state.items.map { notify ->
                    resolved[notify.id]?.let { notify.copy(action = it) } ?: notify
                })
            }
        }
    }

    /**
     * Clears the one-shot message after the UI has shown it.
     */
    fun consumeMessage() = _state.update { it.copy(message = null) }
}
