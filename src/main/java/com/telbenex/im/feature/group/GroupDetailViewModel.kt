/*
 * Backs a group detail screen for one group id. Group info, members, group mute state and the
 * conversation's pin and mute flags are repository flows, each shared as a StateFlow that stays
 * alive for 5 seconds after its last collector leaves. Each user action starts a coroutine through
 * launchGroupRequest and reports its outcome as a text in message. The screen clears that text
 * with consumeMessage and watches closed to learn when the group was quit or dissolved.
 */
package com.telbenex.im.feature.group

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import com.telbenex.im.core.conversation.ConvIdUtil
import com.telbenex.im.core.di.AppContainer
import com.telbenex.im.data.repository.ChatRepository
import com.telbenex.im.data.repository.GroupRepository
import com.telbenex.im.domain.model.Group
import com.telbenex.im.domain.model.GroupMember

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

class GroupDetailViewModel(private val groupId: Long) : ViewModel() {
    private val repository = AppContainer.groupRepository
    private val chatRepository = AppContainer.chatRepository
    /**
     * The conversation id derived from groupId keys the pin, mute and clear-history calls on the
     * chat repository.
     */
    private val convId = ConvIdUtil.groupConvId(groupId)
    private val _message = MutableStateFlow<String?>(null)
    /**
     * This is a StateFlow, so writing the same text twice emits only once. consumeMessage resets
     * it to null, which lets a repeated text show again.
     */
    val message: StateFlow<String?> = _message.asStateFlow()
    private val _closed = MutableStateFlow(false)
    val closed: StateFlow<Boolean> = _closed.asStateFlow()

    val group: StateFlow<Group?> = repository.observeGroup(groupId)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)
    val members: StateFlow<List<GroupMember>> = repository.observeMembers(groupId)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    /**
     * Until the repository emits, collectors see this value built from the session uid and
     * groupId, with false and 0L as the other two fields.
     */
    val muteState: StateFlow<GroupRepository.GroupMuteState> = repository.observeMuteState(groupId)
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5_000),
            initialValue = GroupRepository.GroupMuteState(AppContainer.sessionManager.uid, groupId, false, 0L)
        )
    /**
     * The conversation list is filtered down to this group's entry. If there is no entry, for
     * example before the conversation exists, both flags fall back to false.
     */
    val chatSettings: StateFlow<GroupChatSettings> = chatRepository.observeConversations()
        .map { conversations ->
            val conv = conversations.find { it.convId == convId }
            GroupChatSettings(
                conv?.pinned == true,
                conv?.mute == true
            )
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), GroupChatSettings())

    private val _clearingHistory = MutableStateFlow(false)
    val clearingHistory: StateFlow<Boolean> = _clearingHistory.asStateFlow()

    /**
     * Starts a refresh as soon as the screen's ViewModel is created, so the observed flows can
     * fill with server data.
     */
    init {
        refresh()
    }

    fun refresh() {
        // Info is refreshed first, then members, one after the other in the same coroutine.
        viewModelScope.launchGroupRequest({ _message.value = it }) {
            repository.refreshGroupInfo(groupId)
            repository.refreshMembers(groupId)
        }
    }

    fun updateName(name: String) {
        viewModelScope.launchGroupRequest({ _message.value = it }) {
            // Only the name is passed as non-null, so this call carries just the new name.
            repository.updateGroupInfo(groupId, name = name, avatar = null, notice = null)
                .onSuccess { _message.value = "群名称已更新" }
                .onFailure { _message.value = it.message ?: "群名称更新失败" }
        }
    }

    fun updateNotice(notice: String) {
        viewModelScope.launchGroupRequest({ _message.value = it }) {
            repository.updateGroupInfo(groupId, name = null, avatar = null, notice = notice)
                .onSuccess { _message.value = "群公告已更新" }
                .onFailure { _message.value = it.message ?: "群公告更新失败" }
        }
    }

    fun setPinned(pinned: Boolean) {
        viewModelScope.launchGroupRequest({ _message.value = it }) {
            chatRepository.setConversationPinned(convId, pinned)
        }
    }

    fun setMuted(muted: Boolean) {
        viewModelScope.launchGroupRequest({ _message.value = it }) {
            chatRepository.setConversationMuted(convId, muted)
        }
    }

    /**
     * A Result failure with no message falls back to the fixed failure text. The same pattern is
     * used by updateName, updateNotice, quitGroup and dissolveGroup.
     */
    fun setMuteAll(enabled: Boolean) {
        viewModelScope.launchGroupRequest({ _message.value = it }) {
            repository.setMuteAll(groupId, enabled)
                .onSuccess { _message.value = if (enabled) "已开启全员禁言" else "已关闭全员禁言" }
                .onFailure { _message.value = it.message ?: "全员禁言设置失败" }
        }
    }

    fun clearMessages(everyone: Boolean, requestId: String, onSuccess: () -> Unit) {
        // Acts as a re-entry guard: a second tap while a clear is running returns at once.
        if (_clearingHistory.value) return
        _clearingHistory.value = true
        viewModelScope.launchGroupRequest({ _message.value = it }) {
            try {
                if (everyone) {
                    // For everyone, the clear goes through the shared message mutations with this
                    // requestId. Otherwise only the local conversation is cleared.
                    AppContainer.messageMutations.clearEveryone(groupId, "GROUP", requestId)
                } else {
                    chatRepository.clearConversationMessages(convId)
                }
                _message.value = "聊天记录已清空"
                // The callback runs only after the clear returned without throwing.
                onSuccess()
            } catch (e: CancellationException) {
                // Rethrown so that coroutine cancellation is not reported as a failure message.
                throw e
            } catch (e: Exception) {
                _message.value = e.message ?: "清空失败"
            } finally {
                // Runs on success, failure and cancellation alike, so the guard above never stays
                // set.
                _clearingHistory.value = false
            }
        }
    }

    fun quitGroup() {
        viewModelScope.launchGroupRequest({ _message.value = it }) {
            repository.quitGroup(groupId)
                .onSuccess {
                    _message.value = "已退出群聊"
                    // closed is set only on success, so a failed quit leaves the screen open.
                    _closed.value = true
                }
                .onFailure { _message.value = it.message ?: "退出群聊失败" }
        }
    }

    fun dissolveGroup() {
        viewModelScope.launchGroupRequest({ _message.value = it }) {
            repository.dissolveGroup(groupId)
                .onSuccess {
                    _message.value = "已解散群聊"
                    _closed.value = true
                }
                .onFailure { _message.value = it.message ?: "解散群聊失败" }
        }
    }

    fun consumeMessage() {
        _message.value = null
    }

    class Factory(private val groupId: Long) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = GroupDetailViewModel(groupId) as T
    }
}
