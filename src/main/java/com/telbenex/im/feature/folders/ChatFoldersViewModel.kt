/*
 * Exposes folders, conversations, friends and folder-member candidates as state flows, and runs
 * folder edits through one busy/error guard. Candidates merge persisted conversations with virtual
 * rows built from friends and groups, keyed by conversation id. save, delete, action, assign and
 * the initial refresh go through run, which drops a call while another is in flight. reorder
 * repeats that guard but still calls its callback. After a save, selected candidates that have no
 * persisted conversation are created in the chat repository.
 */
package com.telbenex.im.feature.folders

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telbenex.im.core.conversation.ConvIdUtil
import com.telbenex.im.core.di.AppContainer
import com.telbenex.im.domain.model.ChatFolder
import com.telbenex.im.domain.model.Conversation
import com.telbenex.im.ui.components.pickerDisplayName
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class ChatFoldersViewModel : ViewModel() {
    private val repository = AppContainer.chatFeatures
    /**
     * Upstream stays collected for five seconds after the last subscriber leaves, and the value is
     * an empty list until the first emission.
     */
    val folders = repository.folders().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    /** All conversations except those of type 3. */
    val conversations = AppContainer.chatRepository.observeConversations()
        .map { list -> list.filter { it.type != 3 } }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    /**
     * True from the start of a launched job until its finally block, and checked before any new
     * work starts.
     */
    val busy = MutableStateFlow(false)
    /** Friend list powers folder selection. */
    val friends = AppContainer.contactRepository.observeFriends()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Selectable folder members: existing conversations plus virtual friend/group picks.
     */
    val candidates = combine(
        conversations,
        friends,
        AppContainer.groupRepository.observeGroups()
    ) { existing, friendList, groups ->
        val rows = existing.associateBy { it.convId }.toMutableMap()
        // The signed-in user is skipped, and each other friend gets the private conversation id
        // derived from both user ids.
        friendList
            .filter { it.userId != AppContainer.sessionManager.uid }
            .forEach { friend ->
                upsertConversation(
                    rows,
                    ConvIdUtil.privateConvId(AppContainer.sessionManager.uid, friend.userId),
                    1,
                    friend.userId,
                    friend.pickerDisplayName(),
                    friend.avatar,
                )
            }
        // A blank group name falls back to a fixed default title, so every group row has a title.
        groups.forEach { group ->
            upsertConversation(
                rows,
                ConvIdUtil.groupConvId(group.groupId),
                2,
                group.groupId,
                group.name.ifBlank { "群聊" },
                group.avatar,
            )
        }
        // The map keeps insertion order. Persisted conversations come first in their original
        // order, then new friend rows, then new group rows. Updated entries keep their position.
        rows.values.toList()
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val error = MutableStateFlow<String?>(null)
    /**
     * Because the refresh uses run, busy is true while it runs, and a save or delete made during
     * it is dropped.
     */
    init { run { repository.refreshFolders() } }

    /** Flips a standardized busy/error shell before running repository work. */
    fun run(success: () -> Unit = {}, work: suspend () -> Unit) {
        // Returns without calling success, so a dropped call gives the caller no signal.
        if (busy.value) return
        busy.value = true
        error.value = null
        viewModelScope.launch {
            try {
                work()
                success()
            } catch (e: CancellationException) {
                // Rethrowing lets coroutine cancellation propagate instead of being reported as an
                // error.
                throw e
            } catch (e: Exception) {
                // A failure with no message shows a fixed fallback text.
                error.value = e.message ?: "操作失败，请重试"
            } finally {
                // Always clears busy, including on cancellation, so later calls are not blocked
                // forever.
                busy.value = false
            }
        }
    }
    fun save(
        folder: ChatFolder?,
        name: String,
        ids: List<Long>,
        success: () -> Unit,
    ) {
        run(success) {
            repository.saveFolder(folder, name, ids)
            // Newly-created virtual picks become persisted conversations after saving.
            val present = conversations.value.map { it.convId }.toSet()
            candidates.value
                .filter { it.convId in ids && it.convId !in present }
                .forEach { conversation ->
                    if (conversation.isGroup) {
                        // The candidate row's title and avatar seed the new conversation.
                        AppContainer.chatRepository.ensureGroupConversation(
                            conversation.targetId,
                            conversation.title,
                            conversation.avatar,
                        )
                    } else {
                        AppContainer.chatRepository.ensurePrivateConversation(
                            conversation.targetId,
                            conversation.title,
                            conversation.avatar,
                        )
                    }
                }
        }
    }
    fun delete(folder: ChatFolder, success: () -> Unit) = run(success) { repository.deleteFolder(folder) }
    fun reorder(base: List<ChatFolder>, ids: List<String>, complete: () -> Unit) {
        // Unlike run, complete is still called when busy, so the caller always gets its callback.
        if (busy.value) { complete(); return }
        busy.value = true
        error.value = null
        viewModelScope.launch {
            try {
                repository.orderFolders(ids)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error.value = e.message ?: "操作失败，请重试"
            } finally {
                busy.value = false
                // Runs after success or failure, so complete fires exactly once per launched call.
                complete()
            }
        }
    }
    fun action(id: String, ids: List<Long>, mute: Boolean?) {
        run { repository.folderAction(id, ids, mute) }
    }

    fun assign(conv: Long, overrides: Map<String, Boolean>, success: () -> Unit) {
        run(success) {
            // Only folders named in overrides are touched. For example, with conv 7, folder A
            // holding [7, 9] and override A=false, A is saved with [9]. Saves run one after
            // another, and an exception stops the remaining folders.
            folders.value.toList().forEach { folder ->
                val desired = overrides[folder.id] ?: return@forEach
                val current = conv in folder.conversationIds
                if (current != desired) {
                    val next = if (desired) folder.conversationIds + conv
                    else folder.conversationIds - conv
                    repository.saveFolder(folder, folder.name, next)
                }
            }
        }
    }

    /** Keeps a real persisted conversation while adding or renaming virtual friend/group picks. */
    private fun upsertConversation(
        rows: MutableMap<Long, Conversation>,
        convId: Long,
        type: Int,
        targetId: Long,
        title: String,
        avatar: String?,
    ) {
        // A persisted row keeps its own type and targetId even when a friend or group maps to the
        // same id.
        val current = rows[convId]
        // An existing row keeps all of its own fields except title and avatar, which are replaced
        // by the friend or group data. A new virtual row has an empty last message and lastMsgAt
        // 0.
        rows[convId] = current?.copy(title = title, avatar = avatar) ?: Conversation(
            convId = convId,
            type = type,
            targetId = targetId,
            title = title,
            avatar = avatar,
            lastMsg = "",
            lastMsgType = "text",
            lastMsgAt = 0L,
            0,
            false,
            false,
        )
    }
}
