/*
 * Draws one row of the chat room's lazy message list. Given an index, it may add a date separator,
 * works out the sender's name and avatar, and hands the message to MessageBubble with callbacks.
 * Those callbacks write into Compose state holders passed in by the caller, such as selection,
 * preview ids, the pending jump and the pending link. The screen then reacts to the changes. Each
 * bubble records its on-screen bounds when laid out, and the long-press handler reads those bounds
 * back, so the action menu can only open for a row that has been positioned. In saved-messages
 * mode a source label follows the bubble.
 */
package com.telbenex.im.feature.chat

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.runtime.collectAsState
import com.telbenex.im.core.di.AppContainer
import com.telbenex.im.core.rtc.CallUiState
import com.telbenex.im.domain.model.Conversation
import com.telbenex.im.domain.model.GroupMember
import com.telbenex.im.domain.model.User
import com.telbenex.im.core.session.SessionProfile
import com.telbenex.im.core.sound.VoiceMessagePlayer
import com.telbenex.im.domain.model.Message
import com.telbenex.im.domain.model.savedOrigin
import com.telbenex.im.domain.model.savedSender
import com.telbenex.im.feature.chat.components.MessageBubble
import com.telbenex.im.feature.chat.components.MessageBubbleAction
import com.telbenex.im.feature.saved.SavedChatSearchState
import com.telbenex.im.feature.saved.SavedChatSearchViewModel
import com.telbenex.im.feature.saved.SavedSourceLabel
import kotlinx.coroutines.CoroutineScope

/**
 * Shared values arrive as State or MutableState objects rather than plain values. Reading .value
 * inside invoke subscribes each row to them, so a change to selection, highlight, title or profile
 * recomposes only the rows that read it.
 */
internal class ChatRoomItemContent(
    private val items: List<Any>,
    private val messages: List<Message>,
    private val viewModel: ChatRoomViewModel,
    private val friendsById: Map<Long, User>,
    private val membersById: Map<Long, GroupMember>,
    private val isGroup: Boolean,
    private val fileDownloads: SnapshotStateMap<String, FileDownloadUiState>,
    private val context: Context,
    private val currentCallState: androidx.compose.runtime.State<CallUiState>,
    private val screenState: androidx.compose.runtime.State<ChatRoomUiState>,
    private val voicePlayer: VoiceMessagePlayer,
    private val scope: CoroutineScope,
    private val onOpenUserDetail: (Long) -> Unit,
    private val savedSearch: SavedChatSearchState,
    private val keyboardController: androidx.compose.ui.platform.SoftwareKeyboardController?,
    private val savedSearchModel: SavedChatSearchViewModel,
    private val mentionNames: Map<Long, String>,
    private val friendsState: androidx.compose.runtime.State<List<User>>,
    private val profileState: androidx.compose.runtime.State<SessionProfile>,
    private val titleState: androidx.compose.runtime.State<ChatRoomTitleState>,
    private val targetId: Long,
    private val selectionMode: androidx.compose.runtime.MutableState<Boolean>,
    private val selectedMsgIds: androidx.compose.runtime.MutableState<Set<String>>,
    private val highlightedMsgId: androidx.compose.runtime.State<String?>,
    private val messageBounds: SnapshotStateMap<String, Rect>,
    private val playingVoiceMsgId: androidx.compose.runtime.MutableState<String?>,
    private val preparingVoiceMsgId: androidx.compose.runtime.MutableState<String?>,
    private val imagePreviewMsgId: androidx.compose.runtime.MutableState<String?>,
    private val videoPreviewUrl: androidx.compose.runtime.MutableState<String?>,
    private val voiceEarpiece: androidx.compose.runtime.MutableState<Boolean>,
    private val stickerPickerInitialPack: androidx.compose.runtime.MutableState<String?>,
    private val actionMessage: androidx.compose.runtime.MutableState<MessageActionState?>,
    private val pendingJumpMsgId: androidx.compose.runtime.MutableState<String?>,
    private val pendingLinkUrl: androidx.compose.runtime.MutableState<String?>,
    private val onOpenConversation: (Conversation, String?) -> Unit,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int): Unit = run {
        // Every entry in items is cast to Message, so a non-Message entry at this index throws a
        // ClassCastException.
        val message = items[index] as Message
        // The previous message is read from messages, not items, so the two lists must share
        // indexing. At index 0, getOrNull yields null.
        val previousMessage = messages.getOrNull(index - 1)
        if (shouldShowMessageTime(previousMessage, message)) {
            DateSeparator(formatMessageTimestamp(message.timestamp))
        }
        // A saved sender is resolved only in saved-messages mode. Elsewhere it stays null, which
        // leaves showSender decided by isGroup alone.
        val savedSender = if (viewModel.isSaved) {
            message.savedSender(AppContainer.sessionManager.uid, friendsState.value)
        } else {
            null
        }
        // In a one-to-one chat, a message from the peer (fromUid == targetId) gets the chat title
        // as a fallback name. Group messages and one's own messages pass null.
        val senderInfo = senderInfo(
            message = message,
            currentUid = AppContainer.sessionManager.uid,
            profile = profileState.value,
            friendsById = friendsById,
            membersById = membersById,
            titleFallback = titleState.value.title.takeIf { !isGroup && message.fromUid == targetId },
        )
        // A saved sender that is not outgoing replaces the resolved avatar and name. A guest
        // cannot interact with other people's messages, only with their own. A message counts as
        // highlighted when the highlighted id matches either its identity or its msgId.
        MessageBubble(
            message = message,
            currentUid = AppContainer.sessionManager.uid,
            senderAvatar = if (savedSender != null && !savedSender.outgoing) savedSender.avatar else senderInfo.avatar,
            senderName = if (savedSender != null && !savedSender.outgoing) savedSender.name else senderInfo.name,
            modifier = Modifier
                .onGloballyPositioned { coordinates ->
                    messageBounds[message.identity] = coordinates.boundsInRoot()
                },
            showSender = isGroup || savedSender != null,
            selectionMode = selectionMode.value,
            selected = selectedMsgIds.value.contains(message.identity),
            highlighted = message.identity == highlightedMsgId.value || message.msgId == highlightedMsgId.value,
            interactionsEnabled = !(titleState.value.guest && message.fromUid != AppContainer.sessionManager.uid),
            onClick = { clicked ->
                handleMessageClick(
                    message = clicked,
                    viewModel = viewModel,
                    context = context,
                    scope = scope,
                    selectionMode = selectionMode,
                    selectedMsgIds = selectedMsgIds,
                    imagePreviewMsgId = imagePreviewMsgId,
                    videoPreviewUrl = videoPreviewUrl,
                    voicePlayer = voicePlayer,
                    currentCallState = currentCallState,
                    screenState = screenState,
                    voiceEarpiece = voiceEarpiece,
                    stickerPickerInitialPack = stickerPickerInitialPack,
                    fileDownloads = fileDownloads,
                )
            },
            onLongPress = { _ ->
                messageBounds[message.identity]?.let {
                    // The menu opens only if bounds were already recorded for this message.
                    // Selection mode is turned off so the action menu and multi-select do not
                    // overlap, and the stored Rect lets the menu anchor to the bubble.
                    selectionMode.value = false
                    actionMessage.value = MessageActionState(message, it)
                }
            },
            onOpenSenderProfile = { uid -> onOpenUserDetail(uid) },
            onReplyAction = { target, action ->
                when (action) {
                    // A reply is recorded for any message, while a mention below is limited by
                    // extra checks.
                    MessageBubbleAction.REPLY -> viewModel.markPendingReply(target)
                    MessageBubbleAction.MENTION -> {
                        // Mentions apply only in groups and never to one's own message. In all
                        // other cases the action is silently dropped.
                        if (isGroup && target.fromUid != AppContainer.sessionManager.uid) {
                            viewModel.markPendingMention(target)
                        }
                    }
                }
            },
            onJumpToReply = { replyMsgId ->
                if (savedSearch.active) {
                    // An active saved search is closed and the keyboard hidden before jumping.
                    // Selection is then cleared, and the target id is left in pendingJumpMsgId for
                    // the list to act on.
                    keyboardController?.hide()
                    savedSearchModel.close()
                }
                selectionMode.value = false
                selectedMsgIds.value = emptySet()
                pendingJumpMsgId.value = replyMsgId
            },
            playingVoiceMsgId = playingVoiceMsgId.value,
            preparingVoiceMsgId = preparingVoiceMsgId.value,
            fileDownloadProgress = fileDownloads[message.identity]?.progress,
            fileDownloadCompleted = fileDownloads[message.identity]?.completed == true,
            onOpenUrl = { url -> pendingLinkUrl.value = url },
            mentionResolver = mentionNames,
            onOpenForwardUser = onOpenUserDetail,
            savedForwardUid = savedSender?.uid,
            guestMode = titleState.value.guest,
            burnDeadline = viewModel.burnDeadlines.collectAsState().value[message.identity],
        )
        // 我的收藏: a saved message names where it came from and opens that chat at it.
        if (viewModel.isSaved) message.savedOrigin(AppContainer.sessionManager.uid)?.let { origin ->
            // On the bubble's side: MessageBubble draws a message with a saved sender on the start side.
            SavedSourceLabel(origin, enabled = !viewModel._openingSource.collectAsState().value, alignEnd = false) { viewModel.openSource(origin, onOpenConversation) }
        }
    }
}
