/*
 * Builds the screen state for a private chat with one friend by combining the friend list, the
 * conversation list and a local action state into one StateFlow. The combine step picks the
 * matching friend and conversation, resolves a display name through non-blank fallbacks and copies
 * the pinned and muted flags. Pin, mute and clear actions all go through operate, which drops
 * overlapping calls via the operating flag and leaves a result message that the UI clears with
 * consumeMessage.
 */
package com.telbenex.im.feature.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.telbenex.im.core.conversation.ConvIdUtil
import com.telbenex.im.core.di.AppContainer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ChatInfoViewModel(
    private val friendId: Long,
    fallbackTitle: String
) : ViewModel() {
    private val contactRepository = AppContainer.contactRepository
    private val chatRepository = AppContainer.chatRepository
    private val myUid = AppContainer.sessionManager.getUid()
    val convId = ConvIdUtil.privateConvId(myUid, friendId)
    /**
     * Clearing for everyone needs two positive, distinct ids; for example, a myUid of 0 gives
     * false.
     */
    val canClearEveryone = myUid > 0L && friendId > 0L && myUid != friendId
    private val fallbackName = fallbackTitle.ifBlank { "用户" }
    private val actionState = MutableStateFlow(ChatInfoUiState(displayName = fallbackName))

    val state: StateFlow<ChatInfoUiState> = combine(
        contactRepository.observeFriends(),
        chatRepository.observeConversations(),
        actionState
    ) { friends, conversations, base ->
        val user = friends.firstOrNull { it.userId == friendId }
        // Fall back to any private conversation with this friend if the computed id has no match
        val conversation = conversations.firstOrNull { it.convId == convId }
            ?: conversations.firstOrNull { it.type == 1 && it.targetId == friendId }
        // The order is remark, nickname, username, conversation title, then the name held in
        // actionState; a blank remark is skipped, so the nickname is used.
        val displayName = user?.remark?.takeIf { it.isNotBlank() }
            ?: user?.nickname?.takeIf { it.isNotBlank() }
            ?: user?.username?.takeIf { it.isNotBlank() }
            ?: conversation?.title?.takeIf { it.isNotBlank() }
            ?: base.displayName
            ?: "用户"
        // Only the derived fields are replaced, so operating and message still come from
        // actionState.
        base.copy(
            friend = user,
            conversation = conversation,
            displayName = displayName,
            avatar = user?.avatar ?: conversation?.avatar,
            pinned = conversation?.pinned == true,
            muted = conversation?.mute == true
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), actionState.value)

    fun setPinned(pinned: Boolean) = operate {
        // Runs first with the name and avatar currently shown in state, then the pin flag is
        // written under convId.
        ensureConversation()
        chatRepository.setConversationPinned(convId, pinned)
    }

    fun setMuted(muted: Boolean) = operate {
        ensureConversation()
        chatRepository.setConversationMuted(convId, muted)
    }

    fun clearMessages(everyone: Boolean, requestId: String, onSuccess: () -> Unit) = operate("聊天记录已清空") {
        // With everyone set, the clear goes through messageMutations with the PRIVATE type and the
        // caller's requestId; otherwise only chatRepository clears the conversation.
        if (everyone) AppContainer.messageMutations.clearEveryone(convId, "PRIVATE", requestId)
        else chatRepository.clearConversationMessages(convId)
        // Runs only after the clear returns without throwing; an exception from onSuccess itself
        // is also reported as a failure.
        onSuccess()
    }

    private suspend fun ensureConversation() {
        val current = state.value
        chatRepository.ensurePrivateConversation(friendId, current.displayName, current.avatar)
    }

    private fun operate(successMessage: String? = null, block: suspend () -> Unit) {
        // A second action started while operating is true is ignored, not queued.
        if (actionState.value.operating) return
        viewModelScope.launch {
            actionState.update { it.copy(operating = true, message = null) }
            runCatching { block() }
                .onSuccess { actionState.update { it.copy(operating = false, message = successMessage) } }
                .onFailure { actionState.update { state -> state.copy(operating = false, message = it.message ?: "操作失败") } }
        }
    }

    fun consumeMessage() {
        actionState.update { it.copy(message = null) }
    }

    /**
     * Passes the friend id and fallback title into each ViewModel it creates.
     */
    class Factory(private val friendId: Long, private val fallbackTitle: String) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return ChatInfoViewModel(friendId, fallbackTitle) as T
        }
    }
}
