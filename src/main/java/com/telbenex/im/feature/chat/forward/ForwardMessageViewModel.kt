/*
 * Backs the forward-message screen: on creation it loads the source messages by id, then exposes
 * three searchable target lists (recent, friends, groups) built by combining repository flows with
 * the UI state. User actions update one MutableStateFlow of ForwardMessageUiState. Its keyword
 * filters every list, and its selected keys drive multi-target forwarding. Forwarding to a single
 * tapped target and forwarding to all selected targets both go through forwardToTargets. That
 * method checks the account restriction and the loaded sources, then calls the chat repository and
 * records either success or an error message in state.
 */
package com.telbenex.im.feature.chat.forward

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.telbenex.im.core.di.AppContainer
import com.telbenex.im.data.repository.ChatRepository
import com.telbenex.im.data.repository.ContactRepository
import com.telbenex.im.data.repository.GroupRepository
import com.telbenex.im.domain.model.Conversation
import com.telbenex.im.domain.model.ForwardTarget
import com.telbenex.im.domain.model.Group
import com.telbenex.im.domain.model.MessageKey
import com.telbenex.im.domain.model.User
import com.telbenex.im.ui.components.ContactPinyinSupport
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * msgIds may hold plain message ids or strings that MessageKey.parse accepts; the list is fixed
 * for the ViewModel's lifetime and is supplied through Factory.
 */
class ForwardMessageViewModel(
    private val msgIds: List<String>
) : ViewModel() {
    /**
     * Dependencies come from the AppContainer service locator rather than the constructor, so
     * Factory only has to pass msgIds.
     */
    private val chatRepository: ChatRepository = AppContainer.chatRepository
    private val contactRepository: ContactRepository = AppContainer.contactRepository
    private val groupRepository: GroupRepository = AppContainer.groupRepository

    private val _state = MutableStateFlow(ForwardMessageUiState())
    val state: StateFlow<ForwardMessageUiState> = _state

    /**
     * These streams stay shared for five seconds after the last collector leaves and start as
     * empty lists, so forwardSelected reads empty lists until upstream has emitted.
     */
    private val friends = contactRepository.observeFriends().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    private val groups = groupRepository.observeGroups().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    private val conversations = chatRepository.observeConversations().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Recomputed on every conversation, friend or group emission and on any change to the UI
     * state, not only on keyword changes.
     */
    val recentTargets: StateFlow<List<ForwardTargetUi>> = combine(
        conversations, friends, groups, _state
    ) { conv, friendList, groupList, state ->
        mapRecentTargets(conv, friendList, groupList, state.keyword)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val friendTargets: StateFlow<List<ForwardTargetUi>> = combine(friends, _state) { list, state ->
        mapFriendTargets(list, state.keyword)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val groupTargets: StateFlow<List<ForwardTargetUi>> = combine(groups, _state) { list, state ->
        mapGroupTargets(list, state.keyword)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    init {
        viewModelScope.launch {
            // 逐条读取原消息，忽略找不到的
            val messages = msgIds.mapNotNull { id -> chatRepository.findMessage(MessageKey.parse(id)?.msgId ?: id) }
            // multiSelectMode turns on only when more than one message resolved; for example,
            // three ids with one missing gives two sources and multi-select.
            _state.update {
                it.copy(
                    sources = messages,
                    multiSelectMode = messages.size > 1
                )
            }
            // Refresh failures are swallowed so they can't undo the sources already stored; both
            // refreshes run only after the message lookup finishes.
            runCatching { contactRepository.refreshFriends() }
            runCatching { groupRepository.refreshGroups() }
        }
    }

    fun onKeywordChange(value: String) {
        _state.update { it.copy(keyword = value) }
    }

    fun selectTab(tab: ForwardTargetTab) {
        _state.update { it.copy(selectedTab = tab) }
    }

    fun clearError() {
        _state.update { it.copy(error = null) }
    }

    fun toggleTarget(target: ForwardTargetUi) {
        _state.update {
            // Copying into a new set keeps the previous state's set unchanged, so the StateFlow
            // sees a distinct value; tapping a key twice removes it again.
            val selected = it.selectedTargetKeys.toMutableSet()
            if (selected.contains(target.key)) selected.remove(target.key) else selected.add(target.key)
            it.copy(selectedTargetKeys = selected)
        }
    }

    fun forwardTo(target: ForwardTargetUi) {
        forwardToTargets(listOf(target))
    }

    fun forwardSelected() {
        val keys = _state.value.selectedTargetKeys
        // Selected keys are resolved against the unfiltered lists, so a target hidden by the
        // search is still forwarded. If none remain the user gets the "select a target" error.
        val targets = (mapRecentTargets(conversations.value, friends.value, groups.value, "") +
            mapFriendTargets(friends.value, "") + mapGroupTargets(groups.value, ""))
            .distinctBy { it.key }
            .filter { it.key in keys }
        if (targets.isEmpty()) {
            _state.update { it.copy(error = "请选择转发目标") }
            return
        }
        forwardToTargets(targets)
    }

    private fun forwardToTargets(targets: List<ForwardTargetUi>) {
        // 风控账号不能转发消息
        if (AppContainer.accountRisk.restricted()) {
            _state.update { it.copy(error = "账号已风控，无法发送消息") }
            return
        }
        // Sources are read at call time, so they stay empty until the init coroutine has stored
        // them, and also when no id resolved.
        val sources = _state.value.sources
        if (sources.isEmpty()) {
            _state.update { it.copy(error = "原消息不存在") }
            return
        }
        viewModelScope.launch {
            // Any previous error is cleared before the request starts; forwarding stays true until
            // one of the two handlers below resets it.
            _state.update { it.copy(forwarding = true, error = null) }
            runCatching {
                chatRepository.forwardMessages(
                    sources = sources,
                    targets = targets.map { target ->
                        ForwardTarget(
                            targetId = target.targetId,
                            title = target.title,
                            avatar = target.avatar,
                            isGroup = target.isGroup
                        )
                    }
                )
            }.onSuccess {
                _state.update { it.copy(forwarding = false, forwarded = true) }
            }.onFailure { throwable ->
                _state.update {
                    // A failure without a message falls back to the generic failure text.
                    it.copy(forwarding = false, error = throwable.message ?: "转发失败")
                }
            }
        }
    }

    /**
     * Title precedence is non-blank remark, then nickname, then username; a remark of "  " with
     * nickname "Ann" yields "Ann".
     */
    private fun mapFriendTargets(friendList: List<User>, keyword: String): List<ForwardTargetUi> {
        val search = keyword.trim()
        return friendList.map { user ->
            ForwardTargetUi(
                targetId = user.userId,
                title = user.remark?.takeIf { it.isNotBlank() }
                    ?: user.nickname.ifBlank { user.username },
                avatar = user.avatar,
                isGroup = false,
                accountStatusLabel = user.accountStatusLabel
            )
        }.filter { search.isBlank() || ContactPinyinSupport.matches(it.title, search) }
            .sortedBy { ContactPinyinSupport.sortKey(it.title) }
    }

    private fun mapGroupTargets(groupList: List<Group>, keyword: String): List<ForwardTargetUi> {
        val search = keyword.trim()
        return groupList.map { group ->
            ForwardTargetUi(
                targetId = group.groupId,
                title = group.name,
                avatar = group.avatar,
                isGroup = true
            )
        }.filter { search.isBlank() || ContactPinyinSupport.matches(it.title, search) }
            .sortedBy { ContactPinyinSupport.sortKey(it.title) }
    }

    private fun mapRecentTargets(
        conversations: List<Conversation>,
        friends: List<User>,
        groups: List<Group>,
        keyword: String
    ): List<ForwardTargetUi> {
        // Insertion order is kept, and because later sections use putIfAbsent, a conversation
        // entry wins over the plain friend or group entry with the same key.
        val targets = linkedMapOf<String, ForwardTargetUi>()

        // Conversations of type 3 are skipped. Pinned ones come first, then newer lastMsgAt; when
        // lastMsgAt is not positive, convId is used for ordering instead.
        conversations
            .filter { it.type != 3 }
            .sortedWith(
                compareByDescending<Conversation> { it.pinned }
                    .thenByDescending { conv -> conv.lastMsgAt.takeIf { it > 0L } ?: conv.convId }
            )
            .forEach { conversation ->
                val friend = conversation.takeIf { !it.isGroup }?.let { conv ->
                    friends.firstOrNull { it.userId == conv.targetId }
                }
                val group = conversation.takeIf { it.isGroup }?.let { conv ->
                    groups.firstOrNull { it.groupId == conv.targetId }
                }
                // For a one-to-one conversation with no matching friend and title "【访客】", the
                // prefix removal leaves "", so the ifBlank fallback gives the "用户" text followed
                // by targetId, for example targetId 42 becomes "用户42".
                val title = when {
                    conversation.isGroup -> group?.name?.takeIf { it.isNotBlank() } ?: conversation.title
                    else -> friend?.remark?.takeIf { it.isNotBlank() }
                        ?: friend?.nickname?.takeIf { it.isNotBlank() }
                        ?: friend?.username?.takeIf { it.isNotBlank() }
                        ?: conversation.title.removePrefix("【访客】")
                }.ifBlank { if (conversation.isGroup) "群聊" else "用户${conversation.targetId}" }
                val target = ForwardTargetUi(
                    targetId = conversation.targetId,
                    title = title,
                    avatar = group?.avatar ?: friend?.avatar ?: conversation.avatar,
                    isGroup = conversation.isGroup,
                    pinned = conversation.pinned,
                    hasConversation = true,
                    updatedAt = conversation.lastMsgAt,
                    accountStatusLabel = if (!conversation.isGroup) {
                        // A known friend's status label takes precedence over the one stored on
                        // the conversation; groups never carry a label.
                        if (friend != null) friend.accountStatusLabel else conversation.accountStatusLabel
                    } else {
                        null
                    }
                )
                targets[target.key] = target
            }

        friends.forEach { user ->
            val title = user.remark?.takeIf { it.isNotBlank() } ?: user.nickname.ifBlank { user.username }
            val target = ForwardTargetUi(
                targetId = user.userId,
                title = title,
                avatar = user.avatar,
                isGroup = false,
                accountStatusLabel = user.accountStatusLabel
            )
            // Friends without a conversation are appended here with hasConversation left at its
            // default, so the final sort places them after conversation entries.
            targets.putIfAbsent(target.key, target)
        }

        groups.forEach { group ->
            val target = ForwardTargetUi(
                targetId = group.groupId,
                title = group.name,
                avatar = group.avatar,
                isGroup = true
            )
            targets.putIfAbsent(target.key, target)
        }

        // The saved-messages entry uses the current user's id and is stored with plain assignment,
        // so it replaces any conversation or friend entry with the same key.
        val currentUid = AppContainer.sessionManager.uid
        ForwardTargetUi(
            targetId = currentUid,
            title = "我的收藏",
            avatar = null,
            isGroup = false,
            pinned = true,
            hasConversation = true,
            updatedAt = Long.MAX_VALUE,
            isSavedMessages = true
        ).also { targets[it.key] = it }

        val search = keyword.trim()
        // The self entry sorts first. Then come entries with a conversation, then pinned entries,
        // then newer updatedAt, and finally case-insensitive title order. Saved-messages also
        // carries Long.MAX_VALUE as its updatedAt.
        return targets.values
            .filter { search.isBlank() || ContactPinyinSupport.matches(it.title, search) }
            .sortedWith(
                compareByDescending<ForwardTargetUi> { it.targetId == currentUid && !it.isGroup }
                    .thenByDescending { it.hasConversation }
                    .thenByDescending { it.pinned }
                    .thenByDescending { it.updatedAt }
                    .thenBy { it.title.lowercase() }
            )
    }

    class Factory(private val msgIds: List<String>) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // The requested modelClass is not checked; this factory always builds a
            // ForwardMessageViewModel for the given msgIds.
            return ForwardMessageViewModel(msgIds) as T
        }
    }
}
