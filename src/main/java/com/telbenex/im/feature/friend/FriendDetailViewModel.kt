/*
 * Holds the UI state for one contact's detail screen and turns ContactRepository results into that
 * state. Loading and the friend actions run in viewModelScope: each sets a busy flag, calls the
 * repository, and copies the Result's value or error message into a single FriendDetailUiState.
 * The first load runs from init, and a successful friend request forces a reload through refresh.
 * Notices and friend-request results stay in state until the UI clears them with the consume
 * methods. Factory supplies the friend id that the constructor requires.
 */
package com.telbenex.im.feature.friend

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.telbenex.im.core.di.AppContainer
import com.telbenex.im.data.repository.ContactRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class FriendDetailViewModel(
    private val friendId: Long,
    private val repository: ContactRepository = AppContainer.contactRepository,
) : ViewModel() {
    /**
     * Every write goes through update, which copies the current value. This keeps changes from
     * overlapping coroutines from overwriting each other's fields.
     */
    private val _state = MutableStateFlow(FriendDetailUiState())
    val state: StateFlow<FriendDetailUiState> = _state.asStateFlow()

    init {
        load(forceRefresh = false)
    }

    fun refresh() {
        load(forceRefresh = true)
    }

    private fun load(forceRefresh: Boolean) {
        // Drops the call while a load is already marked in progress, so refresh cannot stack a
        // second request on top of a running one.
        if (_state.value.loading) return
        viewModelScope.launch {
            _state.update { it.copy(loading = true, notice = null, error = null) }
            try {
                // The forceRefresh flag is passed through unchanged; the repository decides what
                // it means.
                repository.detail(friendId, forceRefresh = forceRefresh)
                    .onSuccess { detail ->
                        _state.update { it.copy(detail = detail, loading = false, error = null) }
                    }
                    .onFailure { error ->
                        _state.update {
                            it.copy(loading = false, error = error.message ?: "暂时无法获取用户资料，请稍后重试")
                        }
                    }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                _state.update {
                    it.copy(error = "暂时无法获取用户资料，请检查网络后重试")
                }
            } finally {
                // Runs on success, failure, exception and cancellation alike, so loading is always
                // cleared and the guard at the top of load cannot stay stuck.
                _state.update { it.copy(loading = false) }
            }
        }
    }

    fun sendFriendRequest(content: String) {
        if (_state.value.operating) return
        // When the loaded detail already shows a friendship, a local result is shown and no
        // request is sent.
        if (_state.value.detail?.isFriend == true) {
            _state.update {
                it.copy(
                    friendRequestResult = FriendRequestResult(
                        title = "已是好友",
                        message = "你们已经是好友，可以直接发消息。",
                    ),
                )
            }
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(operating = true, notice = null, friendRequestResult = null) }
            // Blank input such as "  " is replaced by the default greeting.
            val requestContent = content.ifBlank { "你好" }
            repository.sendFriendRequest(friendId, requestContent)
                .onSuccess {
                    // The success value is a string; it is trimmed, and an empty result falls back
                    // to the default text.
                    val safeMessage = it.normalizeFriendRequestMessage()
                        .ifBlank { "好友请求已发送，等待对方通过。" }
                    _state.update {
                        it.copy(
                            operating = false,
                            friendRequestResult = FriendRequestResult(
                                title = "已发送申请",
                                message = safeMessage,
                            ),
                        )
                    }
                    // Reloads with forceRefresh so the detail reflects the new request; the call
                    // is skipped if a load is already running.
                    refresh()
                }
                .onFailure {
                    // The title is picked from the trimmed failure text, for example "重复提交" gives
                    // "已提交".
                    val safeMessage = it.message.orEmpty().normalizeFriendRequestMessage()
                        .ifBlank { "发送好友请求失败" }
                    _state.update {
                        it.copy(
                            operating = false,
                            friendRequestResult = FriendRequestResult(
                                title = safeMessage.friendRequestFailureTitle(),
                                message = safeMessage,
                            ),
                        )
                    }
                }
        }
    }

    /**
     * Unlike sendFriendRequest, this does not check operating first. On success, done is set so
     * the UI can react to the finished action.
     */
    fun deleteFriend() {
        viewModelScope.launch {
            _state.update { it.copy(operating = true, notice = null) }
            repository.deleteFriend(friendId)
                .onSuccess { _state.update { it.copy(operating = false, done = true, notice = "已删除好友") } }
                .onFailure { error -> _state.update { it.copy(operating = false, notice = error.message ?: "删除好友失败") } }
        }
    }

    fun blockFriend() {
        viewModelScope.launch {
            _state.update { it.copy(operating = true, notice = null) }
            repository.blockFriend(friendId)
                .onSuccess { _state.update { it.copy(operating = false, done = true, notice = "已加入黑名单") } }
                .onFailure { error -> _state.update { it.copy(operating = false, notice = error.message ?: "拉黑失败") } }
        }
    }

    fun unblockFriend() {
        viewModelScope.launch {
            _state.update { it.copy(operating = true, notice = null) }
            repository.unblockFriend(friendId)
                .onSuccess { _state.update { it.copy(operating = false, done = true, notice = "已移出黑名单") } }
                .onFailure { error -> _state.update { it.copy(operating = false, notice = error.message ?: "移出黑名单失败") } }
        }
    }

    /**
     * Clearing is needed because a StateFlow replays its current value, so a shown notice would
     * reappear to new collectors.
     */
    fun consumeMessage() {
        _state.update { it.copy(notice = null) }
    }

    fun consumeFriendRequestResult() {
        _state.update { it.copy(friendRequestResult = null) }
    }

    class Factory(private val friendId: Long) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // modelClass is ignored; the view model is always built with the default repository.
            return FriendDetailViewModel(friendId) as T
        }
    }
}

private fun String.normalizeFriendRequestMessage(): String {
    return trim()
}

private fun String.friendRequestFailureTitle(): String {
    // Branches are checked in order, so text containing both "已是好友" and "重复" is titled "已是好友".
    return when {
        contains("已是好友") || contains("已经是好友") -> "已是好友"
        contains("已申请") || contains("已发送") || contains("重复") -> "已提交"
        else -> "添加失败"
    }
}
