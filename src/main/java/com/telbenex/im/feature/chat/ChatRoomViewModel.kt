/*
 * Runs one chat screen: a window of the newest messages, the composer, sending, editing, media and
 * voice uploads, and the title and banners above the list. The window grows with visibleLimit, and
 * windows re-reads the repository for each new limit. The composer lives in _state; a debounced
 * collector writes it back as the chat's draft. An edit keeps the earlier composer in savedDraft
 * until cancelEdit puts it back. Media sends first store a placeholder row, then upload with
 * progress, then complete or fail that row.
 */
package com.telbenex.im.feature.chat

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.telbenex.im.core.di.AppContainer
import com.telbenex.im.core.network.ChatFeatureException
import com.telbenex.im.core.network.SafetyNoticeDto
import com.telbenex.im.core.notification.NotificationReplyDrafts
import com.telbenex.im.core.rtc.CallMediaType
import com.telbenex.im.core.share.IncomingShare
import com.telbenex.im.data.repository.ChatRepository
import com.telbenex.im.domain.model.Conversation
import com.telbenex.im.domain.model.GroupMember
import com.telbenex.im.domain.model.Message
import com.telbenex.im.domain.model.MessageKey
import com.telbenex.im.domain.model.SavedOrigin
import com.telbenex.im.domain.model.editText
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * One open chat: its message window, the composer (draft, reply, mentions, edit), media uploads,
 * voice recording and the banners above the list. The extension files beside it (pin, burn,
 * mentions, saved sources, …) work on the members marked internal.
 */
@OptIn(ExperimentalCoroutinesApi::class, FlowPreview::class)
class ChatRoomViewModel(
    val convId: Long,
    val targetId: Long,
    val isGroup: Boolean,
) : ViewModel() {
    internal val repository: ChatRepository = AppContainer.chatRepository
    private val sessionManager = AppContainer.sessionManager
    /**
     * Together with localStateOwner and convId, this is the key under which drafts and reading
     * positions are read and saved.
     */
    private val type = if (isGroup) "GROUP" else "PRIVATE"

    // Drafts and reading positions belong to the account that opened the chat.
    internal val localStateOwner = sessionManager.uid
    /**
     * Only a private chat with a positive session uid can match. convId must equal the owner uid
     * times the fixed factor, so a uid of 0 never marks a chat as saved.
     */
    val isSaved = !isGroup && localStateOwner > 0L && convId == localStateOwner * 100_000_001L

    /**
     * Every change goes through update with copy, so concurrent changes each start from the newest
     * state.
     */
    internal val _state = MutableStateFlow(ChatRoomUiState())
    val state: StateFlow<ChatRoomUiState> = _state.asStateFlow()

    // The composer as it was before an edit started; restored when the edit ends.
    internal var savedDraft: ChatRoomUiState? = null
    /**
     * The before-id of the next server page of saved messages. Null asks for the newest page, and
     * loadMoreHistory replaces it with each page's nextBeforeId.
     */
    internal var savedCursor: Long? = null
    /**
     * True while the server may hold more saved pages. In this file it changes only in
     * loadMoreHistory, and it feeds hasMoreHistory.
     */
    internal val savedMore = MutableStateFlow(false)
    /**
     * Taken with compareAndSet in openSource, so a second tap is ignored while a source is still
     * opening.
     */
    internal val _openingSource = MutableStateFlow(false)

    /**
     * How many of the newest messages the window should hold. It starts at PAGE_SIZE and grows in
     * steps, for example 50, then 100, then 150 after two loadMoreHistory calls.
     */
    internal val visibleLimit = MutableStateFlow(PAGE_SIZE)
    /**
     * flatMapLatest drops the window flow of the old limit as soon as the limit changes, so only
     * the newest limit is read. Eager sharing starts reading at construction. The value stays null
     * until the first window arrives.
     */
    private val windows: StateFlow<ChatRepository.MessageWindow?> = visibleLimit
        .flatMapLatest { limit -> flow { emitMessageWindow(this, limit) } }
        .onEach { MessageWindowCollector(this).emit(it) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)
    /**
     * Null windows are skipped, so the list stays empty rather than flashing before the first
     * window.
     */
    val messages: StateFlow<List<Message>> = messageList(windows.filterNotNull())
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    /**
     * True when the local window has more rows, or when a saved chat still has server pages. For
     * example, a window with hasMore false and a saved chat with savedMore true gives true.
     */
    val hasMoreHistory: StateFlow<Boolean> = combine(windows, savedMore) { window, more ->
        window?.hasMore == true || (isSaved && more)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, false)
    /**
     * Set while a history load runs, so a repeated call to loadMoreHistory returns at once.
     */
    private val loadingHistory = MutableStateFlow(false)
    val loadingHistoryState: StateFlow<Boolean> = loadingHistory.asStateFlow()

    /**
     * Cleared 1.6 s after highlightMessage sets it, unless a newer id has replaced it.
     */
    private val _highlightedMsgId = MutableStateFlow<String?>(null)
    val highlightedMsgId: StateFlow<String?> = _highlightedMsgId.asStateFlow()
    /**
     * Read once at construction. After that only saveReadingPosition changes it, and it also
     * writes the new position to local storage.
     */
    private var readingPosition: ChatReadingPosition? =
        AppContainer.chatLocalState.position(localStateOwner, type, convId)

    /**
     * Tracks loading and loaded for the visitor lookup, and its subtitle feeds titleState.
     */
    private val guestInfo = MutableStateFlow(GuestInfoState())
    /**
     * This chat's row from the conversation list, or null when the list does not hold convId.
     */
    private val conversation = repository.observeConversations()
        .map { list -> list.firstOrNull { it.convId == convId } }
    /**
     * Groups follow the locally stored member table; private chats get one constant empty list.
     */
    val members: StateFlow<List<GroupMember>> =
        (if (isGroup) AppContainer.groupRepository.observeMembers(targetId) else flowOf(emptyList()))
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    /**
     * Title fallback order: group name, friend remark, friend nickname, conversation title, then a
     * fixed label. Blank values are skipped. For example, a friend with a blank remark and a
     * nickname shows the nickname. Private chats pass a null group; groups pass an empty friend
     * list.
     */
    val titleState: StateFlow<ChatRoomTitleState> = combine(
        conversation,
        if (isGroup) AppContainer.groupRepository.observeGroup(targetId) else flowOf(null),
        if (isGroup) flowOf(emptyList()) else AppContainer.contactRepository.observeFriends(),
        guestInfo,
    ) { conversation, group, friends, guest ->
        val friend = friends.firstOrNull { it.userId == targetId }
        // A guest chat is recognised only by this fixed prefix on the conversation title. The
        // visitor subtitle is shown only for such chats.
        val isGuest = conversation?.title?.startsWith("【访客】") == true
        ChatRoomTitleState(
            title = group?.name?.takeIf { it.isNotBlank() }
                ?: friend?.remark?.takeIf { it.isNotBlank() }
                ?: friend?.nickname?.takeIf { it.isNotBlank() }
                ?: conversation?.title?.takeIf { it.isNotBlank() }
                ?: if (isSaved) "我的收藏" else "聊天",
            subtitle = if (isGuest) guest.subtitle() else null,
            muted = conversation?.mute == true,
            guest = isGuest,
            groupNotice = group?.notice.orEmpty(),
            accountStatusLabel = friend?.accountStatusLabel ?: conversation?.accountStatusLabel,
            groupMemberCount = group?.memberCount,
        )
    }.stateIn(viewModelScope, SharingStarted.Eagerly, ChatRoomTitleState())

    /**
     * Reads the private-chat banner, false being the group flag, through visibleSafetyNotices.
     */
    val friendSafetyNotice: StateFlow<SafetyNoticeDto?> =
        visibleSafetyNotices(AppContainer.friendSafetyNotices.observeBanner(localStateOwner, targetId, false))
            .stateIn(viewModelScope, SharingStarted.Eagerly, null)
    /**
     * The same banner store with the group flag set, filtered through groupSafetyNotices.
     */
    val groupSafetyNotice: StateFlow<SafetyNoticeDto?> =
        groupSafetyNotices(AppContainer.friendSafetyNotices.observeBanner(localStateOwner, targetId, true))
            .stateIn(viewModelScope, SharingStarted.Eagerly, null)
    /**
     * Private chats are never blocked. Groups recompute muteBlocked each time the mute state or
     * the member list changes.
     */
    val groupMuteBlocked: StateFlow<Boolean> =
        (if (isGroup) combine(AppContainer.groupRepository.observeMuteState(targetId), members) { mute, list -> muteBlocked(mute, list) } else flowOf(false))
            .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /**
     * Holds a recorder only after its start succeeded. It is reset to null on cancel or finish.
     */
    private var recorder: VoiceRecorder? = null
    /**
     * Identities whose countdown has started. add returns false for a repeat, so each message
     * starts once per view model.
     */
    private val startedBurns = mutableSetOf<String>()
    /**
     * Maps each message identity to its deadline, read by the bubbles' timers.
     */
    private val _burnDeadlines = MutableStateFlow<Map<String, Long>>(emptyMap())
    val burnDeadlines: StateFlow<Map<String, Long>> = _burnDeadlines.asStateFlow()

    init {
        // The draft is restored before pickNotificationReply runs, so a pending notification reply
        // replaces the restored text.
        val draft = AppContainer.chatLocalState.draft(localStateOwner, type, convId)
        _state.value = ChatRoomUiState(input = draft.input, replyTo = draft.replyTo, mentionTargets = draft.mentions)
        pickNotificationReply()
        viewModelScope.launch {
            // drop(1) skips the value present on subscription, the freshly restored draft, so it
            // is not written straight back. The debounce saves only a state that stayed unchanged
            // for 300 ms.
            DraftMappedFlow(_state, this@ChatRoomViewModel).distinctUntilChanged().drop(1).debounce(300L)
                .collect(DraftPersister(this@ChatRoomViewModel))
        }
        viewModelScope.launch { repository.observeConversations().collect(ConversationBurnCollector(this@ChatRoomViewModel)) }
        viewModelScope.launch { repository.observeConversations().collect(GuestInfoCollector(this@ChatRoomViewModel)) }
        viewModelScope.launch {
            // Only a change of the unread-above-zero flag reaches the collector. For example,
            // unread going from 3 to 5 emits nothing, and 0 to 2 emits true.
            conversation.map { (it?.unread ?: 0) > 0 }.distinctUntilChanged().collect(ReadMarkCollector(this@ChatRoomViewModel))
        }
        viewModelScope.launch { refreshFeatures(false) }
        // The members (the @ panel, the mute check) are read from the local table only; the room
        // fetches them as the group pages do. A failed fetch leaves what is stored.
        if (isGroup) viewModelScope.launch { runCatching { AppContainer.groupRepository.refreshMembers(targetId) } }
    }

    /** A reply typed into a notification that could not be sent becomes the draft's text. */
    fun pickNotificationReply() {
        // take returns null when no failed reply is stored, and then nothing changes.
        val reply = NotificationReplyDrafts.take(AppContainer.appContext, localStateOwner, convId) ?: return
        _state.update { it.copy(input = reply) }
        // Taken out of the notification store, so it is kept as this chat's draft at once.
        persistDraft(_state.value)
    }

    /**
     * Starts the burn-after-read countdown of a shown message once per chat; the deadline goes to
     * the bubble's timer and the repository deletes the message when it passes.
     */
    fun startBurn(message: Message) {
        // Zero when the payload has no burnSeconds or cannot be parsed as a JSON object.
        val seconds = message.burnSeconds()
        // The seconds are checked first, so messages without a timer are never added to
        // startedBurns.
        if (seconds <= 0 || !startedBurns.add(message.identity)) return
        viewModelScope.launch {
            try {
                // A null deadline ends the job without a timer, and the identity stays marked as
                // started.
                val deadline = ChatRoomScreenBurnStarter(message, seconds, localStateOwner).run() ?: return@launch
                _burnDeadlines.update { it + (message.identity to deadline) }
            } catch (cancelled: CancellationException) {
                // Cancellation is passed on so the scope can stop. Only other failures reach the
                // next branch.
                throw cancelled
            } catch (_: Exception) {
                // Unmarked on failure, so a later startBurn for the same message can try again.
                startedBurns.remove(message.identity)
            }
        }
    }

    fun onInputChange(text: String) {
        _state.update { current ->
            // An "@" followed by no whitespace opens the member panel in groups; its tail is the
            // query.
            val at = text.lastIndexOf('@')
            // For example, "hi @Al" in a group gives at 3 and the query "Al", so the panel opens.
            // "hi @Al x" has a space in its tail, so the query is null and the panel closes.
            // Private chats never get a query.
            val query = if (isGroup && at >= 0) text.substring(at + 1).takeIf { tail -> tail.none(Char::isWhitespace) } else null
            current.copy(
                input = text,
                showMentionPanel = query != null,
                mentionQuery = query.orEmpty(),
                // A mention whose "@name" was deleted from the text is not sent.
                mentionTargets = current.mentionTargets.filter { text.contains("@${it.name}") },
            )
        }
    }

    fun onMentionQuery(query: String) {
        _state.update { it.copy(mentionQuery = query) }
    }

    fun selectMention(uid: Long, name: String) {
        // The text is taken before the launch and passed to resolveMention. The replacement below
        // works on the input as it is when the name arrives.
        val draft = _state.value.input
        viewModelScope.launch {
            resolveMention(uid, draft) { displayName ->
                _state.update { current ->
                    val at = current.input.lastIndexOf('@')
                    // Everything from the last "@" is cut. For example, "hi @Al" and the name
                    // "Alice" become "hi @Alice ". Without an "@", the name is appended to the
                    // whole input.
                    val head = if (at >= 0) current.input.substring(0, at) else current.input
                    current.copy(
                        input = "$head@$displayName ",
                        showMentionPanel = false,
                        mentionQuery = "",
                        mentionTargets = (current.mentionTargets + MentionTarget(uid, displayName)).distinct(),
                    )
                }
            }
        }
    }

    fun appendMention(userId: Long, name: String) {
        _state.update { current ->
            current.copy(
                input = current.input + "@$name ",
                mentionTargets = (current.mentionTargets + MentionTarget(userId, name)).distinct(),
            )
        }
    }

    fun markPendingReply(message: Message) {
        _state.update { it.copy(replyTo = message) }
    }

    fun markPendingMention(message: Message) {
        viewModelScope.launch {
            // The sender's name is resolved first, then appended as a mention with appendMention.
            resolveMention(message.fromUid, _state.value.input) { name -> appendMention(message.fromUid, name) }
        }
    }

    fun clearReply() {
        _state.update { it.copy(replyTo = null) }
    }

    fun clearError() {
        _state.update { it.copy(error = null) }
    }

    /** The send button: saves the edit while one is open, otherwise sends the text. */
    fun send() {
        if (_state.value.editing != null) saveEdit() else sendMessage()
    }

    /**
     * The state is read before it is cleared, so the launched send still has the text, reply,
     * mentions and timer. The composer empties at once, and a failed send only shows an error.
     */
    fun sendMessage() {
        val current = _state.value
        val text = current.input
        // Nothing is sent for blank text or while an edit is open.
        if (text.isBlank() || current.editing != null) return
        _state.update { it.copy(input = "", replyTo = null, mentionTargets = emptyList(), showMentionPanel = false, mentionQuery = "") }
        viewModelScope.launch {
            try {
                if (isGroup) {
                    // Mention targets go only with group texts; private sends leave them out.
                    val mentions = current.mentionTargets.map { ChatRepository.MentionUser(it.uid, it.name) }
                    repository.sendGroupText(convId, text, current.replyTo, mentions, current.burnSeconds)
                } else {
                    repository.sendText(convId, targetId, text, current.replyTo, current.burnSeconds)
                }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                // When the exception has no message, a fixed retry text is shown.
                _state.update { it.copy(error = error.message ?: "发送失败，请重试") }
            }
        }
    }

    fun sendSticker(url: String, width: Int, height: Int) {
        // The reply is read before it is cleared, so the sticker still answers it.
        val current = _state.value
        _state.update { it.copy(replyTo = null) }
        viewModelScope.launch {
            try {
                if (isGroup) repository.sendGroupSticker(convId, url, width, height, current.replyTo, current.burnSeconds)
                else repository.sendSticker(convId, targetId, url, width, height, current.replyTo, current.burnSeconds)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                _state.update { it.copy(error = error.message ?: "发送失败，请重试") }
            }
        }
    }

    fun startEdit(message: Message) {
        // The composer is saved only when no edit is open. Moving from one edit to another keeps
        // the original draft, not the first edit's text.
        if (_state.value.editing == null) savedDraft = _state.value
        _state.update {
            it.copy(editing = message, input = message.editText(), replyTo = null, editConflict = false, editLatest = null, showMentionPanel = false)
        }
    }

    fun cancelEdit() {
        // Without a saved draft, the fields fall back to the defaults of a new ChatRoomUiState.
        val draft = savedDraft ?: ChatRoomUiState()
        savedDraft = null
        _state.update {
            it.copy(
                editing = null, savingEdit = false, editConflict = false, editLatest = null,
                input = draft.input, replyTo = draft.replyTo, mentionTargets = draft.mentionTargets,
            )
        }
    }

    /** After a conflict: edit on top of the newer revision, keeping the text typed so far. */
    fun continueEdit() {
        val editing = _state.value.editing ?: return
        viewModelScope.launch {
            // If the message cannot be found, the old revision stays. The input is not touched, so
            // the typed text remains.
            val latest = repository.findMessage(editing.msgId) ?: editing
            _state.update { it.copy(editing = latest, editConflict = false, editLatest = null) }
        }
    }

    private fun saveEdit() {
        val current = _state.value
        val editing = current.editing ?: return
        // A save already running makes this a no-op, which stops double submits.
        if (current.savingEdit) return
        _state.update { it.copy(savingEdit = true) }
        viewModelScope.launch {
            try {
                val mentions = current.mentionTargets.map { mapOf("uid" to it.uid, "name" to it.name) }
                // Each attempt passes a fresh random UUID string, and the mentions as uid and name
                // maps.
                AppContainer.messageMutations.edit(editing, current.input, mentions, UUID.randomUUID().toString())
                _state.update { it.copy(savingEdit = false) }
                // cancelEdit then brings back the draft that existed before the edit.
                cancelEdit()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                // A ChatFeatureException with code 409 counts as an edit conflict. Every other
                // failure only shows an error.
                if (error is ChatFeatureException && error.code == 409) {
                    // Someone else (another device) edited first: show their text and let the user
                    // continue or cancel.
                    val latest = repository.findMessage(editing.msgId)
                    // editLatest is null when the newer revision cannot be found locally.
                    _state.update { it.copy(savingEdit = false, editConflict = true, editLatest = latest?.editText()) }
                } else {
                    _state.update { it.copy(savingEdit = false, error = error.message ?: "编辑失败，请重试") }
                }
            }
        }
    }

    fun recall(message: Message) {
        try {
            // Called directly, not in a coroutine; any exception thrown here becomes the error
            // text.
            repository.recallMessage(message)
        } catch (error: Exception) {
            _state.update { it.copy(error = error.message ?: "撤回失败") }
        }
    }

    fun pin(message: Message) {
        viewModelScope.launch { pinMessage(message) }
    }

    /** 我的收藏: opens the chat a saved message came from, at that message; one tap at a time. */
    fun openSource(origin: SavedOrigin, opened: (Conversation, String?) -> Unit) {
        // openSavedSource clears the flag however it ends.
        if (!_openingSource.compareAndSet(false, true)) return
        viewModelScope.launch { openSavedSource(origin, opened) }
    }

    fun updateBurn(seconds: Int) {
        viewModelScope.launch { updateBurnSeconds(seconds) }
    }

    fun sendImages(context: Context, uris: List<Uri>) = sendUris(context, uris, "image")

    fun sendVideos(context: Context, uris: List<Uri>) = sendUris(context, uris, "video")

    fun sendFiles(context: Context, uris: List<Uri>) = sendUris(context, uris, "file")

    /**
     * The same string serves as message type and upload type.
     */
    private fun sendUris(context: Context, uris: List<Uri>, msgType: String) {
        val current = _state.value
        // The uploading flag is cleared in finally, so it also drops after a failure or
        // cancellation.
        _state.update { it.copy(replyTo = null, uploading = true) }
        viewModelScope.launch {
            try {
                // The application context is passed so the upload does not hold on to the screen.
                uploadUris(uris, msgType, context.applicationContext, msgType, current.replyTo, current.burnSeconds)
            } finally {
                _state.update { it.copy(uploading = false) }
            }
        }
    }

    fun sendShared(context: Context, share: IncomingShare) {
        viewModelScope.launch { sendSharedContent(share, context.applicationContext) }
    }

    fun retryImage(context: Context, message: Message) {
        viewModelScope.launch {
            // Returns without a change when the repository does not hand back a message to retry.
            val pending = repository.beginRetryImage(message.msgId) ?: return@launch
            val payload = pending.payloadObject()
            val file = localChatImageFile(context, payload?.get("localPath")?.asString)
            // Without the local original the row is handed to retryImageUpload and an error is
            // shown.
            if (file == null) {
                retryImageUpload(pending)
                _state.update { it.copy(error = "原图已不存在，无法重发") }
                return@launch
            }
            // The MIME type falls back to image/jpeg, and missing sizes fall back to 0.
            val image = PreparedChatImage(
                file, file.name, payload?.get("mimeType")?.asString ?: "image/jpeg",
                payload?.get("width")?.asInt ?: 0, payload?.get("height")?.asInt ?: 0,
            )
            // The timer comes from the pending row's payload, not from the composer.
            sendPreparedImage(context.applicationContext, pending.msgId, image, pending.burnSeconds())
                .onFailure { _state.update { it.copy(error = "图片发送失败，点击图片重试") } }
        }
    }

    fun retryVoice(context: Context, message: Message) {
        viewModelScope.launch {
            val pending = repository.beginRetryVoice(message.msgId) ?: return@launch
            // The stored local path must still name an existing regular file.
            val file = pending.payloadObject()?.get("localPath")?.asString?.let(::File)?.takeIf { it.isFile }
            if (file == null) {
                retryVoiceUpload(pending)
                return@launch
            }
            uploadVoice(pending.msgId, file)
        }
    }

    fun retryAttachment(context: Context, message: Message) {
        viewModelScope.launch {
            val pending = repository.beginRetryAttachment(message.msgId, message.msgType) ?: return@launch
            val payload = pending.payloadObject()
            val file = payload?.get("localPath")?.asString?.let(::File)?.takeIf { it.isFile }
            if (file == null) {
                failPendingAttachment(pending)
                return@launch
            }
            // The name falls back from uploadFilename to name to the file's own name. The MIME
            // type falls back to application/octet-stream. The size is the file's current length.
            val prepared = PreparedChatFile(
                file,
                payload.get("uploadFilename")?.asString ?: payload.get("name")?.asString ?: file.name,
                payload.get("uploadMimeType")?.asString ?: "application/octet-stream",
                file.length(),
            )
            // The payload's duration is passed as the third field, which the upload code reads as
            // milliseconds.
            val metadata = ChatMediaMetadata(
                payload.get("width")?.asInt ?: 0,
                payload.get("height")?.asInt ?: 0,
                payload.get("duration")?.asLong ?: 0L,
            )
            sendPreparedAttachment(pending.msgId, pending.msgType, prepared, metadata, pending.burnSeconds())
        }
    }

    fun startVoiceRecording(context: Context) {
        val next = VoiceRecorder(context.applicationContext)
        // recorder is set only when start succeeds; a failed start only shows an error.
        next.start()
            .onSuccess {
                recorder = next
                _state.update { it.copy(recording = true) }
            }
            .onFailure { error -> _state.update { it.copy(error = error.message ?: "无法开始录音") } }
    }

    fun cancelVoiceRecording() {
        recorder?.cancel()
        recorder = null
        _state.update { it.copy(recording = false) }
    }

    fun finishVoiceRecording() {
        val active = recorder ?: return
        // The recorder is released and the flag lowered before stop, so the screen leaves
        // recording mode even when stop fails.
        recorder = null
        _state.update { it.copy(recording = false) }
        val voice = active.stop().getOrElse { error ->
            _state.update { it.copy(error = error.message ?: "录音失败") }
            return
        }
        // A recording shorter than one second, for example 0 s, has its file deleted and is not
        // sent.
        if (voice.durationSeconds < 1) {
            voice.file.delete()
            _state.update { it.copy(error = "录音时间太短") }
            return
        }
        val current = _state.value
        _state.update { it.copy(replyTo = null) }
        viewModelScope.launch {
            // Holds the new row's id so the catch can tell whether a placeholder was stored. It
            // stays null when createUploadingVoiceMessage itself threw.
            val msgId = Ref.ObjectRef<String?>()
            try {
                msgId.element = repository.createUploadingVoiceMessage(
                    convId, targetId, isGroup, voice.file.path, voice.durationSeconds, voice.file.length(),
                    current.replyTo, current.burnSeconds,
                )
                uploadVoice(msgId.element!!, voice.file)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                FailVoiceUploadJob(msgId, this@ChatRoomViewModel).execute()
                _state.update { it.copy(error = error.message ?: "语音发送失败") }
            }
        }
    }

    private suspend fun uploadVoice(msgId: String, file: File) {
        // coroutineScope gives uploadWithProgress a scope for its progress forwarder and waits for
        // it.
        val result = coroutineScope {
            uploadWithProgress(
                { progress -> AppContainer.uploadRepository.uploadFile(file, "voice", "audio/mp4", progress) },
                { repository.updateUploadingVoiceProgress(msgId, it) },
            )
        }
        // Success completes the voice row with the URL. Failure marks the row failed so a tap can
        // retry it.
        result.onSuccess { url -> repository.completeUploadingVoice(msgId, isGroup, url) }
            .onFailure {
                repository.failUploadingVoice(msgId)
                _state.update { it.copy(error = "语音发送失败，点击语音重试") }
            }
    }

    fun startVoiceCall() {
        // The callee's name comes from the current title.
        AppContainer.callManager.startOutgoing(targetId, titleState.value.title, CallMediaType.Audio)
    }

    fun startVideoCall() {
        AppContainer.callManager.startOutgoing(targetId, titleState.value.title, CallMediaType.Video)
    }

    fun requestFriendApply() {
        viewModelScope.launch {
            AppContainer.contactRepository.sendFriendRequest(targetId, "你好")
                .onSuccess { reply -> _state.update { it.copy(error = reply.trim().ifBlank { "好友请求已发送，等待对方通过。" }) } }
                .onFailure { error -> _state.update { it.copy(error = error.message ?: "好友请求发送失败") } }
        }
    }

    fun loadGuestInfo() {
        val current = guestInfo.value
        // Only one lookup runs, and a loaded result is never fetched again.
        if (current.loaded || current.loading) return
        guestInfo.value = current.copy(loading = true)
        viewModelScope.launch {
            AppContainer.guestRepository.visitorInfo(convId)
                .onSuccess { info -> guestInfo.value = GuestInfoState(info.ip, info.region, loaded = true) }
                .onFailure { guestInfo.update { it.copy(loading = false) } }
        }
    }

    fun dismissFriendSafetyNotice() {
        AppContainer.friendSafetyNotices.dismissBanner(localStateOwner, targetId, false)
    }

    fun dismissGroupSafetyNotice() {
        AppContainer.friendSafetyNotices.dismissBanner(localStateOwner, targetId, true)
    }

    fun markAsRead() {
        viewModelScope.launch { repository.markConversationRead(convId) }
    }

    fun loadMoreHistory() {
        if (loadingHistory.value) return
        loadingHistory.value = true
        viewModelScope.launch {
            try {
                // Saved chats fetch the next server page once the local rows run out.
                if (isSaved && windows.value?.hasMore != true && savedMore.value) {
                    val page = AppContainer.chatFeatures.savedPage(before = savedCursor)
                    savedCursor = page.nextBeforeId
                    savedMore.value = page.nextBeforeId != null
                }
                // For example, a limit of 50 becomes 100. The call then waits for a window that
                // messageWindowFull accepts for 100.
                visibleLimit.update { it + PAGE_SIZE }
                val next = visibleLimit.value
                windows.filterNotNull().first { messageWindowFull(it, next) }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (_: Exception) {
                _state.update { it.copy(error = "加载历史消息失败") }
            } finally {
                loadingHistory.value = false
            }
        }
    }

    /** Widens the window until the message (identity or msgId) is in it. */
    internal suspend fun revealLocalMessage(identity: String): List<Message> {
        // A token that does not parse is used as the msgId itself.
        val msgId = MessageKey.parse(identity)?.msgId ?: identity
        // When no size is known, the current list is returned and nothing changes.
        val size = repository.messageWindowSizeTo(convId, msgId) ?: return messages.value
        // The limit only grows. For example, a size of 130 with a limit of 100 sets it to 130, and
        // a size of 40 leaves it as it is.
        if (size > visibleLimit.value) visibleLimit.value = size
        val window = windows.filterNotNull().first { messageWindowFull(it, size) }
        return revealLocalMessage(window, identity)
    }

    fun highlightMessage(msgId: String) {
        _highlightedMsgId.value = msgId
        viewModelScope.launch {
            delay(1_600L)
            // compareAndSet keeps a newer highlight. If A and then B are highlighted within 1.6 s,
            // A's timer finds B and leaves it alone.
            _highlightedMsgId.compareAndSet(msgId, null)
        }
    }

    fun getReadingPosition(): ChatReadingPosition? = readingPosition

    fun updateReadingPosition(position: ChatReadingPosition?) {
        // A null position is ignored, so the stored one is kept.
        if (position != null) saveReadingPosition(position)
    }

    fun saveReadingPosition(position: ChatReadingPosition) {
        readingPosition = position
        AppContainer.chatLocalState.savePosition(localStateOwner, type, convId, position)
    }

    internal fun persistDraft(state: ChatRoomUiState) {
        // During an edit the saved composer is stored, so edit text never becomes the draft. If
        // there is no saved composer, the current state is used.
        val draftState = if (state.editing != null) savedDraft ?: state else state
        AppContainer.chatLocalState.saveDraft(
            localStateOwner, type, convId,
            ChatDraft(draftState.input, draftState.replyTo, draftState.mentionTargets),
        )
    }

    internal suspend fun failAttachment(localMsgId: String, msgType: String) {
        // Rows are looked up by msgId; callers may hold the identity token instead.
        val msgId = MessageKey.parse(localMsgId)?.msgId ?: localMsgId
        // Video has its own fail call; every other type goes through the file path.
        if (msgType == "video") repository.failUploadingVideo(msgId) else repository.failUploadingFile(msgId)
    }

    /**
     * Stores a local placeholder for one picked item, uploads it and sends it. The result is the
     * file URL the server confirmed.
     */
    internal suspend fun uploadAndSendOnce(
        context: Context,
        uri: Uri,
        uploadType: String,
        msgType: String,
        replyTo: Message?,
        burnAfterSeconds: Int,
    ): Result<String> {
        val displayName = displayName(context, uri)
        return when (msgType) {
            "image" -> {
                // A preparer failure is wrapped in UnpreparedItem before any row exists. The
                // prepared image is then passed through retainPendingChatImage before it is
                // stored.
                val image = prepareChatImage(context, uri, displayName).getOrElse { return Result.failure(UnpreparedItem(it)) }
                    .let { retainPendingChatImage(context, it) }
                val msgId = repository.createUploadingImageMessage(
                    convId, targetId, isGroup, image.width, image.height, replyTo, burnAfterSeconds, uri.toString(),
                )
                // Records the local copy on the row so retryImage can find it later.
                repository.updateUploadingImageLocalPath(msgId, image.file.path, image.displayName, image.mimeType, image.width, image.height)
                sendPreparedImage(context, msgId, image, burnAfterSeconds)
            }
            else -> {
                val file = prepareChatFile(context, uri, displayName).getOrElse { return Result.failure(UnpreparedItem(it)) }
                // Metadata is read only for video; other files get empty metadata.
                val metadata = if (msgType == "video") readVideoMetadata(context, uri) else ChatMediaMetadata()
                val msgId = if (msgType == "video") {
                    repository.createUploadingVideoMessage(
                        convId, targetId, isGroup, file.displayName, file.size,
                        metadata.width, metadata.height, metadata.durationMs / 1_000L, replyTo, burnAfterSeconds,
                    )
                } else {
                    repository.createUploadingFileMessage(convId, targetId, isGroup, file.displayName, file.size, replyTo, burnAfterSeconds)
                }
                // Stores the local path, name and type so retryAttachment can reuse the file.
                repository.updatePendingAttachment(msgId, file.file.path, file.displayName, file.mimeType)
                sendPreparedAttachment(msgId, msgType, file, metadata, burnAfterSeconds, uploadType)
            }
        }
    }

    private suspend fun sendPreparedImage(context: Context, msgId: String, image: PreparedChatImage, burnSeconds: Int): Result<String> {
        // The upload runs inside the resource from wsClient.activity.upload. use closes it whether
        // the upload returns or throws.
        val result = AppContainer.wsClient.activity.upload(convId, targetId, isGroup).use {
            coroutineScope {
                uploadWithProgress(
                    { progress -> AppContainer.uploadRepository.uploadFile(image.file, "image", image.mimeType, progress) },
                    { updatePreparedImageProgress(msgId, it) },
                )
            }
        }
        // On success the row is completed and a local copy is kept under the URL. On failure
        // failPreparedImage marks the row.
        return result
            .onSuccess { url ->
                repository.completeUploadingImage(msgId, convId, targetId, isGroup, url, image.width, image.height, burnSeconds)
                // The sent image shows from the local copy instead of downloading it again.
                retainPreparedChatImage(context, image.file, url)
                // The prepared file is deleted only after success; a failed upload keeps it for
                // retryImage.
                image.file.delete()
            }
            .onFailure { failPreparedImage(msgId) }
    }

    private suspend fun sendPreparedAttachment(
        msgId: String,
        msgType: String,
        file: PreparedChatFile,
        metadata: ChatMediaMetadata,
        burnSeconds: Int,
        uploadType: String = msgType,
    ): Result<String> {
        // The same resource wraps the attachment upload, and progress goes to the video or file
        // row by type.
        val result = AppContainer.wsClient.activity.upload(convId, targetId, isGroup).use {
            coroutineScope {
                uploadWithProgress(
                    { progress -> AppContainer.uploadRepository.uploadFile(file.file, uploadType, file.mimeType, progress) },
                    { progress ->
                        if (msgType == "video") repository.updateUploadingVideoProgress(msgId, progress)
                        else repository.updateUploadingFileProgress(msgId, progress)
                    },
                )
            }
        }
        return result
            .onSuccess { url ->
                if (msgType == "video") {
                    repository.completeUploadingVideo(
                        msgId, convId, targetId, isGroup, url, file.displayName, file.size,
                        metadata.width, metadata.height, metadata.durationMs / 1_000L, burnSeconds,
                    )
                } else {
                    repository.completeUploadingFile(msgId, convId, targetId, isGroup, url, file.displayName, file.size, burnSeconds)
                }
                // The file is deleted only after success, so a failed row can still be retried
                // from its stored path.
                file.file.delete()
            }
            .onFailure { failAttachmentOnce(msgId, msgType) }
    }

    private fun ChatRoomViewModel.markUploadFailed(message: String) {
        _state.update { current -> current.copy(error = message) }
    }

    private suspend fun ChatRoomViewModel.uploadUris(
        uris: List<Uri>,
        msgType: String,
        context: Context,
        uploadType: String,
        firstReplyTo: Message?,
        firstBurnAfterSeconds: Int,
    ) {
        var failed = false
        var reason: String? = null
        // Cancellation is rethrown; any other exception shows a generic error and returns before the
        // per-type message.
        try {
            // Items go one at a time and in order, each with its own placeholder row.
            for ((index, uri) in uris.withIndex()) {
                // Stops quietly for images once the signed-in uid differs from localStateOwner.
                if (msgType == "image" && AppContainer.sessionManager.uid != localStateOwner) return
                // Only the first item carries the reply and burn timer.
                val replyTo = firstReplyTo.takeIf { index == 0 }
                // Later items get no reply and a timer of 0.
                val burnAfterSeconds = if (index == 0) firstBurnAfterSeconds else 0
                val result = uploadAndSendOnce(context, uri, uploadType, msgType, replyTo, burnAfterSeconds)
                if (result.isFailure) {
                    failed = true
                    // An item its preparer refused (e.g. an empty file) left no message to retry
                    // from, so its reason is shown rather than the upload text.
                    reason = (result.exceptionOrNull() as? UnpreparedItem)?.message
                    // The first failure ends the batch; later uris are not sent.
                    break
                }
            }
        } catch (error: CancellationException) { throw error } catch (_: Exception) {
            // A thrown exception shows this generic text and returns before the message chosen
            // below.
            markUploadFailed("发送失败，请稍后重试")
            return
        }
        // The preparer's reason comes first. Otherwise images get the tap-to-retry text and other
        // types a generic one.
        if (failed) markUploadFailed(
            reason ?: if (msgType == "image") "图片发送失败，点击图片重试" else "发送失败，请稍后重试"
        )
    }

    private suspend fun CoroutineScope.uploadWithProgress(
        upload: suspend (((Float) -> Unit) -> Result<String>),
        updateProgress: suspend (Float) -> Unit,
    ): Result<String> {
        // Conflated, so trySend never suspends and a slow updateProgress only sees the newest value.
        val updates = Channel<Float>(Channel.CONFLATED)
        // The forwarder runs in the caller's scope and passes each value on to updateProgress.
        val forwarder = launch { progressJob(updates, updateProgress) }
        // Close then join on both paths, so the last value is delivered before returning or
        // rethrowing.
        val result = try { upload { value -> updates.trySend(value.coerceIn(0f, 1f)) } }
        catch (error: Throwable) { updates.close(); forwarder.join(); throw error }
        updates.close(); forwarder.join()
        return result
    }

    /** 上传媒体失败时标记附件失败。 */
    private suspend fun ChatRoomViewModel.failAttachmentOnce(localMsgId: String, msgType: String) {
        // Passes both arguments through unchanged; nothing else is updated here.
        failAttachment(localMsgId, msgType)
    }

    /**
     * Asks the content resolver for the display name. A failed query or a blank name falls back to
     * the path's last segment, and then to an empty string.
     */
    private fun displayName(context: Context, uri: Uri): String = runCatching {
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
    }.getOrNull()?.takeIf { it.isNotBlank() } ?: uri.lastPathSegment?.substringAfterLast('/').orEmpty()

    /**
     * Null when the payload is missing or is not a JSON object.
     */
    private fun Message.payloadObject() = runCatching { payloadJson?.asJsonObject }.getOrNull()

    private fun Message.burnSeconds(): Int = payloadObject()?.get("burnSeconds")?.asInt ?: 0

    override fun onCleared() {
        // Stops a running recording when the screen is gone, so it does not outlive it.
        recorder?.cancel()
        super.onCleared()
    }

    /**
     * Builds the view model with the chat's ids, whatever class is asked for.
     */
    class Factory(
        private val convId: Long,
        private val targetId: Long,
        private val isGroup: Boolean,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            ChatRoomViewModel(convId, targetId, isGroup) as T
    }

    private companion object {
        /**
         * How many messages each history step adds to the window.
         */
        const val PAGE_SIZE = 50
    }

    /** A picked item its preparer refused before any message was stored; carries the reason. */
    private class UnpreparedItem(cause: Throwable) : Exception(cause.message, cause)
}
