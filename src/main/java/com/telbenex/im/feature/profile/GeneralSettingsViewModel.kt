/*
 * Keeps the general settings screen's state in one StateFlow and runs history clearing, cache
 * measuring and clearing, the attachment cache limit, and chat backup and restore through the
 * repository in viewModelScope. The working flag lets only one action run at a time. Each action
 * returns early while it is set, sets it before launching, and clears it when the result arrives.
 * cacheLoading guards the usage read in the same way. Every result ends up in message, which stays
 * until consumeMessage clears it.
 */
package com.telbenex.im.feature.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telbenex.im.core.di.AppContainer
import com.telbenex.im.data.repository.LocalCacheCategory
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class GeneralSettingsViewModel : ViewModel() {
    /**
     * Both dependencies are read from AppContainer once, when the view model is created.
     */
    private val repository = AppContainer.generalSettingsRepository
    private val session = AppContainer.sessionManager

    private val _state = MutableStateFlow(GeneralSettingsUiState())
    val state: StateFlow<GeneralSettingsUiState> = _state

    fun clearChatHistory() = runSimpleAction {
        // The saved-messages feed is read up to now first, or the next sync brings back the saved
        // messages sent since the last one. Offline, the clear still goes ahead.
        runCatching { AppContainer.messageMutations.reconcile() }
        repository.clearChatHistory()
    }

    fun refreshCacheUsage() {
        // A read is skipped while one is already loading or any action is running, so two writes
        // to cacheUsage never race.
        if (_state.value.cacheLoading || _state.value.working) return
        _state.update { it.copy(cacheLoading = true) }
        viewModelScope.launch {
            val result = repository.cacheUsage()
            _state.update {
                // getOrNull sets cacheUsage to null on failure instead of keeping the old figure.
                it.copy(cacheUsage = result.getOrNull(), cacheLoading = false)
            }
        }
    }

    fun clearCache(categories: Set<LocalCacheCategory>) {
        // An empty selection is a no-op, as is a call made while the usage read is still loading.
        if (categories.isEmpty() || _state.value.cacheLoading) return
        runSimpleAction {
            val result = repository.clearCache(categories)
            // Usage is read again whether or not the clear worked. The freed byte count from
            // result becomes the success message.
            val usage = repository.cacheUsage().getOrNull()
            _state.update { it.copy(cacheUsage = usage) }
            result.map { "已释放 ${formatCacheBytes(it)}" }
        }
    }

    fun setAttachmentCacheLimit(limitMiB: Int) {
        if (_state.value.cacheLoading) return
        // Asking for the limit already shown does nothing. If cacheUsage is null, the check fails
        // and the change goes ahead.
        if (_state.value.cacheUsage?.attachmentLimitMiB == limitMiB) return
        runSimpleAction {
            val result = repository.setAttachmentCacheLimit(limitMiB)
            _state.update { it.copy(cacheUsage = repository.cacheUsage().getOrNull()) }
            result
        }
    }

    fun backupChatHistory() {
        if (_state.value.working) return
        _state.update {
            it.copy(
                working = true,
                message = null,
                progress = OperationProgress("聊天记录备份", "准备开始", 0f),
            )
        }
        viewModelScope.launch {
            repository.backupChatHistory(session.uid) { progress, step ->
                _state.update {
                    // Progress from the repository is clamped to 0..1, so 1.2 displays as 1.
                    it.copy(progress = OperationProgress("聊天记录备份", step, progress.coerceIn(0f, 1f)))
                }
            }.onSuccess {
                _state.update { current -> current.copy(working = false, message = it, progress = null) }
            }.onFailure {
                _state.update { current ->
                    current.copy(working = false, message = it.message ?: "备份失败", progress = null)
                }
            }
        }
    }

    fun restoreChatHistory() {
        if (_state.value.working) return
        _state.update {
            it.copy(
                working = true,
                message = null,
                progress = OperationProgress("聊天记录恢复", "准备开始", 0f),
            )
        }
        viewModelScope.launch {
            repository.restoreChatHistory(session.uid) { progress, step ->
                _state.update {
                    it.copy(progress = OperationProgress("聊天记录恢复", step, progress.coerceIn(0f, 1f)))
                }
            }.onSuccess {
                _state.update { current -> current.copy(working = false, message = it, progress = null) }
            }.onFailure {
                _state.update { current ->
                    current.copy(working = false, message = it.message ?: "恢复失败", progress = null)
                }
            }
        }
    }

    /**
     * Call this once the message is shown, or it stays in the state and can be shown again.
     */
    fun consumeMessage() {
        _state.update { it.copy(message = null) }
    }

    private fun runSimpleAction(
        action: suspend () -> Result<String>,
    ) {
        if (_state.value.working) return
        // Simple actions report no progress, so any leftover progress value is cleared.
        _state.update { it.copy(working = true, message = null, progress = null) }
        viewModelScope.launch {
            action()
                .onSuccess { message ->
                    _state.update { it.copy(working = false, message = message) }
                }
                .onFailure { error ->
                    _state.update { it.copy(working = false, message = error.message ?: "操作失败") }
                }
        }
    }
}
