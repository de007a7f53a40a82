/*
 * Builds the chat list screen state by combining conversations, friends, groups, group sender
 * records and the signed-in profile into decorated conversations, then pairs that with the socket
 * connection flag in a StateFlow kept alive five seconds after the last subscriber leaves. While
 * connected, each emission starts background refreshes for group senders with no known name; a
 * shared request set stops repeats and a two-permit semaphore limits how many run at once. User
 * actions share one busy flag and neither start nor report success once the session uid or token
 * differs from the values captured at construction, with failures reported through actionError.
 */
package com.telbenex.im.feature.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.telbenex.im.core.di.AppContainer
import com.telbenex.im.core.log.AppFileLogger
import com.telbenex.im.domain.model.Conversation
import com.telbenex.im.domain.model.Group
import com.telbenex.im.domain.model.User

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.sync.Semaphore

class ChatListViewModel : ViewModel() {
    /**
     * Carries decorated conversations, the (groupId, userId) keys that still had no name, and a
     * name lookup where friends and self use groupId 0.
     */
    private data class DisplayData(
        val conversations: List<Conversation>,
        val missingSenders: Set<Pair<Long, Long>>,
        val activityNames: Map<Pair<Long, Long>, String>,
    )

    private val repository = AppContainer.chatRepository
    private val groupRepository = AppContainer.groupRepository
    private val session = AppContainer.sessionManager
    /**
     * Captured once; later checks compare it with session.uid so work begun under one account is
     * dropped after an account switch.
     */
    private val ownerId = session.uid
    /**
     * Keys already requested; cleared on disconnect so they are asked for again after
     * reconnecting.
     */
    private val senderProfileRequests = mutableSetOf<Pair<Long, Long>>()
    private val senderRefreshLimit = Semaphore(2)
    val actionError = MutableStateFlow<String?>(null)

    /** 合并会话、好友、群资料与群成员，生成会话列表的展示数据 */
    private val displayData = combine(
        repository.observeConversations(),
        AppContainer.contactRepository.observeFriends(),
        groupRepository.observeGroups(),
        groupRepository.observeConversationSenders(),
        session.profile,
    ) { conversations, friends, groups, groupSenders, profile ->
        val senderNames = groupSenders.associate { sender ->
            (sender.groupId to sender.userId) to sender.remark
                .ifBlank { sender.publicNickname }
                .ifBlank { sender.nickname }
                .ifBlank { sender.username }
        }
        // Remark when non-blank, else nickname, else username, which may itself be blank.
        val userNames = friends.associate { friend ->
            friend.userId to (friend.remark?.takeIf { it.isNotBlank() }
                ?: friend.nickname.ifBlank { friend.username })
        }
        val userById = friends.associateBy { it.userId }
        val groupById = groups.associateBy { it.groupId }
        // A linked set, so a sender seen in several conversations is recorded once, in first-seen
        // order.
        val missingSenders = linkedSetOf<Pair<Long, Long>>()
        val decoratedConversations = conversations.map { conversation ->
            val decorated = withDisplayInfo(conversation, userById, groupById)
            val senderId = conversation.lastFromUid
            // Example: group 10 with lastFromUid 7, no sender record and no friend entry gives
            // "用户7" and adds (10, 7) to missingSenders.
            if (conversation.hasGroupSenderPreview() && senderId != null) {
                val activityKey = conversation.targetId to senderId
                val senderName = when (senderId) {
                    // Self gets nickname, else username, else "我", and is never reported as
                    // missing.
                    profile.uid -> profile.nickname?.takeIf { it.isNotBlank() }
                        ?: profile.username?.takeIf { it.isNotBlank() }
                        ?: "我"
                    else -> senderNames[activityKey]?.takeIf { it.isNotBlank() }
                        ?: userNames[senderId]?.takeIf { it.isNotBlank() }
                        ?: "用户$senderId".also { missingSenders += activityKey }
                }
                decorated.withGroupSenderPreview(senderName)
            } else decorated
        }
        // Blank names are skipped; the self entry is put last, so it replaces a friend entry with
        // the same uid.
        val activityNames = buildMap<Pair<Long, Long>, String> {
            senderNames.forEach { (key, name) -> if (name.isNotBlank()) put(key, name) }
            userNames.forEach { (userId, name) -> if (name.isNotBlank()) put(0L to userId, name) }
            // Only a positive uid gets a self entry.
            if (profile.uid > 0) {
                val selfName = profile.nickname?.takeIf { it.isNotBlank() }
                    ?: profile.username?.takeIf { it.isNotBlank() }
                    ?: "我"
                put(0L to profile.uid, selfName)
            }
        }
        DisplayData(decoratedConversations, missingSenders, activityNames)
    }

    /**
     * The onEach side effect runs per emission, before mapping, so missing senders are requested
     * whenever the data or the connection flag changes.
     */
    val uiState: StateFlow<ChatListUiState> = combine(
        displayData,
        AppContainer.wsClient.connected,
    ) { data, connected ->
        data to connected
    }.onEach { (data, connected) ->
        if (!connected) senderProfileRequests.clear()
        else refreshMissingSenders(data.missingSenders)
    }.map { (data, connected) ->
        ChatListUiState(
            data.conversations,
            data.activityNames,
            connected,
            true,
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), ChatListUiState())

    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy
    private val ownerToken = session.token

    /**
     * filter with add keeps only keys not requested before and marks them in the same step; keys
     * are then grouped so each group gets one coroutine, which passes only its first key's user id
     * to the repository.
     */
    private fun refreshMissingSenders(missingSenders: Set<Pair<Long, Long>>) {
        if (session.uid != ownerId) return
        val pending = missingSenders.filter { senderProfileRequests.add(it) }
        pending.groupBy { it.first }.forEach { (groupId, senderKeys) ->
            viewModelScope.launch {
                try {
                    senderRefreshLimit.acquire()
                    try {
                        // Checked again after the permit is acquired, since waiting may span an
                        // account switch.
                        if (session.uid != ownerId) return@launch
                        groupRepository.refreshSenderIfMissing(groupId, senderKeys.first().second)
                    } finally {
                        senderRefreshLimit.release()
                    }
                } catch (e: CancellationException) {
                    // Unmarking on cancellation lets a later emission request these keys again;
                    // other exceptions are only logged and the keys stay marked until disconnect.
                    senderProfileRequests.removeAll(senderKeys.toSet())
                    throw e
                } catch (e: Exception) {
                    AppFileLogger.w("ChatList", "group sender profile refresh failed", e)
                }
            }
        }
    }

    fun reconnect() {
        AppContainer.wsClient.connect()
    }

    /**
     * Returns without doing anything while another action runs or the session has changed; busy is
     * set before launching, so a second call made before the coroutine starts is refused.
     */
    private fun action(onSuccess: () -> Unit = {}, start: suspend () -> Unit) {
        if (_busy.value || session.uid != ownerId || session.token != ownerToken) return
        _busy.value = true
        actionError.value = null
        viewModelScope.launch {
            try {
                start()
                // onSuccess runs only if the same account and token are still active after start
                // finishes.
                if (session.uid == ownerId && session.token == ownerToken) onSuccess()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Falls back to a generic message when the exception has none.
                actionError.value = e.message ?: "操作失败，请重试"
            } finally {
                _busy.value = false
            }
        }
    }

    /**
     * Sends the negation of the pinned flag held by the passed snapshot.
     */
    fun togglePinned(conversation: Conversation) = action { repository.setConversationPinned(conversation.convId, !conversation.pinned) }

    /**
     * Routed through batchMute so its filtering applies to single conversations too.
     */
    fun toggleMuted(conversation: Conversation) = batchMute(listOf(conversation.convId), !conversation.mute)

    /**
     * Skips the busy guard, so it can run alongside other actions, and it never changes busy.
     */
    fun clearUnread(convId: Long) {
        if (session.uid != ownerId || session.token != ownerToken) return
        viewModelScope.launch {
            try {
                repository.markConversationRead(convId)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                actionError.value = e.message ?: "标为已读失败，请重试"
            }
        }
    }

    fun deleteConversation(conversation: Conversation) = deleteConversations(listOf(conversation.convId))

    /**
     * done runs only on success with an unchanged session; requestId is passed through unchanged.
     */
    fun deleteConversationForEveryone(conversation: Conversation, requestId: String, done: () -> Unit) = action(done) {
        repository.deleteConversationForEveryone(conversation, requestId)
    }

    fun deleteConversations(ids: List<Long>, done: () -> Unit = {}) = action(done) { repository.deleteConversations(ids) }

    /**
     * Runs sequentially: local marking finishes before pending reads are synced.
     */
    fun batchRead(ids: List<Long>, done: () -> Unit = {}) = action(done) {
        AppContainer.chatFeatures.markKnownConversationsRead(ids)
        AppContainer.syncPendingReads()
    }

    fun batchMute(ids: List<Long>, mute: Boolean, done: () -> Unit = {}) = action(done) {
        // Only ids present in the current list state are kept, excluding type 3 conversations and
        // the chat with oneself.
        val muteIds = uiState.value.conversations
            .filter { it.convId in ids && it.type != 3 && it.targetId != session.uid }
            .map { it.convId }
        // When nothing remains the call is skipped, yet done still runs as success.
        if (muteIds.isNotEmpty()) AppContainer.chatFeatures.folderAction("all", muteIds, mute)
    }

    /**
     * 把服务端会话和联系人/群资料合并成 UI 模型；单聊缺 remark 使用昵称/用户名，群聊显示真实群名。
     * 标题以"【访客】"开头的会话原样返回。
     */
    private fun withDisplayInfo(
        conv: Conversation,
        friends: Map<Long, User>,
        groups: Map<Long, Group>,
    ): Conversation = when {
        // 与自己的私聊显示为"我的收藏"，优先于其他标题规则。
        !conv.isGroup && conv.targetId == session.uid -> conv.copy(
            title = "我的收藏",
            unread = 0,
        )
        conv.title.startsWith("【访客】") -> conv
        conv.isGroup -> {
            val group = groups[conv.targetId]
            // Example: no group record and title "群聊 12" gives null, then "", then "群聊".
            val name = group?.name?.takeIf { it.isNotBlank() }
                ?: conv.title.takeUnless { it.startsWith("群聊 ") }.orEmpty().ifBlank { "群聊" }
            conv.copy(
                title = name,
                avatar = group?.avatar ?: conv.avatar,
            )
        }
        else -> {
            val friend = friends[conv.targetId]
            // Remark, nickname, then username from the friend; otherwise the stored title unless
            // it starts with "用户 ", else "用户".
            val name = friend?.remark?.takeIf { it.isNotBlank() }
                ?: friend?.nickname?.takeIf { it.isNotBlank() }
                ?: friend?.username?.takeIf { it.isNotBlank() }
                ?: conv.title.takeUnless { it.startsWith("用户 ") }
                ?: "用户"
            // accountStatusLabel becomes null when the target is not a friend.
            conv.copy(
                title = name,
                avatar = friend?.avatar ?: conv.avatar,
                accountStatusLabel = friend?.accountStatusLabel,
            )
        }
    }
}
