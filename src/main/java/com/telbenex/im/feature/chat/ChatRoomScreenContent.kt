/*
 * Renders the chat room's message area in Compose, choosing among three bodies: a per-conversation
 * list of saved sources, an empty-state placeholder, or the message list with a scroll-to-bottom
 * button. The caller builds a ChatRoomScreenContent with screen state, view models and many
 * hoisted MutableState holders, then calls it as a composable. Each message row receives those
 * same holders, so selection, voice playback, previews, pending jumps and link prompts stay shared
 * with the rest of the screen. A tap on the list that does not move far hides the soft keyboard
 * and closes the emoji and attach panels.
 */
package com.telbenex.im.feature.chat

import android.content.Context
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.telbenex.im.core.rtc.CallUiState
import com.telbenex.im.core.session.SessionProfile
import com.telbenex.im.core.sound.VoiceMessagePlayer
import com.telbenex.im.domain.model.Conversation
import com.telbenex.im.domain.model.GroupMember
import com.telbenex.im.domain.model.Message
import com.telbenex.im.domain.model.User
import com.telbenex.im.feature.chat.components.ChatScrollToBottomButton
import com.telbenex.im.feature.saved.SavedChatSearchState
import com.telbenex.im.feature.saved.SavedChatSearchViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds everything the message area needs as constructor values. The MutableState and
 * SnapshotStateMap fields are shared with the screen and with ChatMessageItem, so writes from a
 * row are seen by every other reader of the same holder.
 */
internal class ChatRoomScreenContent(
    private val padding: PaddingValues,
    private val browsingSavedCategory: Boolean,
    private val savedSearch: SavedChatSearchState,
    private val savedSearchModel: SavedChatSearchViewModel,
    private val messages: List<Message>,
    private val searchListState: LazyListState,
    private val listState: LazyListState,
    private val keyboardController: SoftwareKeyboardController?,
    private val bottomListPadding: Dp,
    private val viewModel: ChatRoomViewModel,
    private val friends: State<List<User>>,
    private val profile: State<SessionProfile>,
    private val friendsById: Map<Long, User>,
    private val membersById: Map<Long, GroupMember>,
    private val titleState: State<ChatRoomTitleState>,
    private val isGroup: Boolean,
    private val targetId: Long,
    private val highlightedMsgId: State<String?>,
    private val context: Context,
    private val currentCall: State<CallUiState>,
    private val chatRoomState: State<ChatRoomUiState>,
    private val voicePlayer: VoiceMessagePlayer,
    private val scope: CoroutineScope,
    private val onOpenUserDetail: (Long) -> Unit,
    private val mentionNames: Map<Long, String>,
    private val scrollUiState: ChatListScrollUiState,
    private val scrollButtonBottomPadding: Dp,
    private val showEmojiPanel: MutableState<Boolean>,
    private val showAttachPanel: MutableState<Boolean>,
    private val fileDownloads: SnapshotStateMap<String, FileDownloadUiState>,
    private val selectionMode: MutableState<Boolean>,
    private val selectedMsgIds: MutableState<Set<String>>,
    private val messageBounds: SnapshotStateMap<String, Rect>,
    private val playingVoiceMsgId: MutableState<String?>,
    private val preparingVoiceMsgId: MutableState<String?>,
    private val imagePreviewMsgId: MutableState<String?>,
    private val videoPreviewUrl: MutableState<String?>,
    private val voiceEarpiece: MutableState<Boolean>,
    private val stickerPickerInitialPack: MutableState<String?>,
    private val actionMessage: MutableState<MessageActionState?>,
    private val pendingJumpMsgId: MutableState<String?>,
    private val pendingLinkUrl: MutableState<String?>,
    private val onOpenConversation: (Conversation, String?) -> Unit,
) {
    // Must be called from a composable scope. It reads savedSearch, messages and scrollUiState on
    // each recomposition to decide which branch to show.
    @Composable
    operator fun invoke() {
                Box(
                    contentAlignment = Alignment.TopStart,
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(padding)
                        .then(
                            if (browsingSavedCategory) {
                                // Only the saved-category browsing view pads itself for the
                                // navigation bar and the IME. The plain chat view takes no insets
                                // here and relies on padding and bottomListPadding.
                                Modifier
                                    .navigationBarsPadding()
                                    .imePadding()
                            } else {
                                Modifier
                            },
                        ),
                ) {
                    // The saved search "sources" category is checked before anything else, so it
                    // shows the grouped source list even when messages is empty.
                    if (savedSearch.active && savedSearch.category == "sources") {
                        // 来源浏览：按会话聚合列表
                        LazyColumn(modifier = Modifier.fillMaxSize()) {
                            // Rows are keyed by convId, so that value must be unique within
                            // sources. Each row gets the full list plus its index and builds its
                            // own view from that.
                            itemsIndexed(savedSearch.sources, key = { _, s -> s.convId }) { index, _ ->
                                with(SavedSourceListItem(savedSearch.sources, savedSearchModel)) { invoke(index) }
                            }
                        }
                    } else if (messages.isEmpty() && !savedSearch.active) {
                        // The placeholder appears only outside saved search. An active search with
                        // no results still takes the list branch and shows an empty LazyColumn.
                        ChatRoomEmptyState(modifier = Modifier.fillMaxSize())
                    } else {
                        // Switching browsingSavedCategory discards and recreates this subtree,
                        // including the gesture handler. The LazyColumn then starts over bound to
                        // the other list state instead of reusing the previous one.
                        key(browsingSavedCategory) {
                            // 搜索模式使用独立滚动状态
                            val activeListState = if (browsingSavedCategory) searchListState else listState
                            // pointerInput is keyed on both panel flags, so the gesture coroutine
                            // restarts whenever either panel opens or closes. The bottom content
                            // padding leaves room so the last message is not hidden.
                            LazyColumn(
                                state = activeListState,
                                contentPadding = PaddingValues(bottom = bottomListPadding),
                                verticalArrangement = Arrangement.spacedBy(1.dp),
                                modifier = Modifier
                                    .fillMaxSize()
                                    .padding(horizontal = 10.dp)
                                    .pointerInput(showEmojiPanel.value, showAttachPanel.value) {
                                        // Each iteration handles one gesture, from the first
                                        // finger down until that finger lifts, leaves the event
                                        // stream, or moves too far.
                                        awaitEachGesture {
                                            // Passing requireUnconsumed = false means a down
                                            // already consumed by a message bubble still starts
                                            // tracking. Tapping on a message therefore also
                                            // dismisses the keyboard and panels.
                                            val down = awaitFirstDown(requireUnconsumed = false)
                                            var isTap = true
                                            while (true) {
                                                // Events are read in the Final pass, after child
                                                // items have handled them, so this observer does not
                                                // take the gesture away from message rows or list
                                                // scrolling.
                                                val event = awaitPointerEvent(PointerEventPass.Final)
                                                // If the tracked pointer is no longer in the event,
                                                // the loop stops and the gesture still counts as a
                                                // tap.
                                                val change = event.changes.firstOrNull { it.id == down.id } ?: break
                                                // Release ends the loop with isTap unchanged, so a
                                                // press that stayed within range is a tap.
                                                if (!change.pressed) break
                                                val delta = change.position - down.position
                                                // This compares squared distance to avoid a square
                                                // root. 64 is a radius of 8 px. For example, moving
                                                // (6, 6) gives 36 + 36 = 72 > 64, so the gesture is
                                                // treated as a drag or scroll and nothing is
                                                // dismissed.
                                                if (delta.x * delta.x + delta.y * delta.y > 64f) {
                                                    isTap = false
                                                    break
                                                }
                                            }
                                            // Only taps close input UI. Scrolling the list leaves
                                            // the keyboard and any open panel as they are.
                                            if (isTap) {
                                                // keyboardController may be null, and then only the
                                                // panels are closed.
                                                keyboardController?.hide()
                                                showEmojiPanel.value = false
                                                showAttachPanel.value = false
                                            }
                                        }
                                    },
                            ) {
                                // Items are keyed by message.identity, so each message must have a
                                // unique identity for scroll position and row state to survive
                                // list updates. Each row also receives the whole message list, for
                                // example to look at neighbouring messages.
                                itemsIndexed(messages, key = { _, message -> message.identity }) { _, message ->
                                    ChatMessageItem(
                                        message = message,
                                        messages = messages,
                                        viewModel = viewModel,
                                        friendsById = friendsById,
                                        membersById = membersById,
                                        isGroup = isGroup,
                                        fileDownloads = fileDownloads,
                                        context = context,
                                        currentCall = currentCall,
                                        chatRoomState = chatRoomState,
                                        voicePlayer = voicePlayer,
                                        scope = scope,
                                        onOpenUserDetail = onOpenUserDetail,
                                        savedSearch = savedSearch,
                                        keyboardController = keyboardController,
                                        savedSearchModel = savedSearchModel,
                                        mentionNames = mentionNames,
                                        friends = friends,
                                        profile = profile,
                                        titleState = titleState,
                                        targetId = targetId,
                                        selectionMode = selectionMode,
                                        selectedMsgIds = selectedMsgIds,
                                        highlightedMsgId = highlightedMsgId,
                                        messageBounds = messageBounds,
                                        playingVoiceMsgId = playingVoiceMsgId,
                                        preparingVoiceMsgId = preparingVoiceMsgId,
                                        imagePreviewMsgId = imagePreviewMsgId,
                                        videoPreviewUrl = videoPreviewUrl,
                                        voiceEarpiece = voiceEarpiece,
                                        stickerPickerInitialPack = stickerPickerInitialPack,
                                        actionMessage = actionMessage,
                                        pendingJumpMsgId = pendingJumpMsgId,
                                        pendingLinkUrl = pendingLinkUrl,
                                        onOpenConversation = onOpenConversation,
                                    )
                                }
                            }
                        }

                        // The button is drawn over the list at the bottom end. It is hidden during
                        // saved search and whenever scrollUiState reports the list as near the
                        // bottom. pendingNewCount is passed for the badge.
                        ChatScrollToBottomButton(
                            visible = !savedSearch.active && !scrollUiState.nearBottom,
                            pendingNewCount = scrollUiState.pendingNewCount,
                            onClick = {
                                if (messages.isNotEmpty()) {
                                    // Scrolling runs in the screen's coroutine scope and is
                                    // skipped for an empty list. markAsRead below is called on
                                    // every click, even when there is nothing to scroll to.
                                    scope.launch {
                                        // This always targets listState, the normal chat list,
                                        // never searchListState. The button only shows outside
                                        // saved search, where that is the list on screen.
                                        listState.scrollToEnd(messages)
                                    }
                                }
                                viewModel.markAsRead()
                            },
                            modifier = Modifier
                                .padding(end = 12.dp, bottom = scrollButtonBottomPadding)
                                .align(Alignment.BottomEnd),
                        )
                    }
                }
    }
}
