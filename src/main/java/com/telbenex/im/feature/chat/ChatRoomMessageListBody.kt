/*
 * Wraps the chat room's message list area in the palette of the chosen chat appearance and hands
 * all its inputs to ChatRoomScreenContent. A caller builds one ChatRoomMessageListBody with every
 * value and holder, then calls it with the content padding. The call reads the current appearance
 * preset, provides the palette derived from it through LocalChatPalette, and builds and runs a
 * ChatRoomScreenContent inside that scope. Apart from the palette lookup and the Float to Dp
 * conversion of the two paddings, nothing is computed here. Reading, writing and reacting to the
 * shared state is left to the content.
 */
package com.telbenex.im.feature.chat

import android.content.Context
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.telbenex.im.core.rtc.CallUiState
import com.telbenex.im.core.session.SessionProfile
import com.telbenex.im.core.sound.VoiceMessagePlayer
import com.telbenex.im.domain.model.ChatAppearancePreset
import com.telbenex.im.domain.model.Conversation
import com.telbenex.im.domain.model.GroupMember
import com.telbenex.im.domain.model.Message
import com.telbenex.im.domain.model.User
import com.telbenex.im.feature.saved.SavedChatSearchState
import com.telbenex.im.feature.saved.SavedChatSearchViewModel
import com.telbenex.im.ui.theme.LocalChatPalette
import com.telbenex.im.ui.theme.themedPalette
import kotlinx.coroutines.CoroutineScope

/**
 * Holds every value the chat room body needs and forwards them to ChatRoomScreenContent. State
 * and MutableState fields are passed as holders rather than read values, so the content reads or
 * writes them itself and recomposes when they change. The plain fields keep the same references
 * for the life of this instance.
 */
internal class ChatRoomMessageListBody(
    private val chatAppearanceDelegate: State<ChatAppearancePreset>,
    private val browsingSavedCategory: Boolean,
    private val savedSearch: SavedChatSearchState,
    private val savedSearchModel: SavedChatSearchViewModel,
    private val messages: List<Message>,
    private val searchListState: LazyListState,
    private val listState: LazyListState,
    private val keyboardController: SoftwareKeyboardController?,
    private val bottomListPadding: Float,
    private val viewModel: ChatRoomViewModel,
    private val friendsDelegate: State<List<User>>,
    private val profileDelegate: State<SessionProfile>,
    private val friendsById: Map<Long, User>,
    private val membersById: Map<Long, GroupMember>,
    private val titleStateDelegate: State<ChatRoomTitleState>,
    private val isGroup: Boolean,
    private val targetId: Long,
    private val highlightedMsgIdDelegate: State<String?>,
    private val context: Context,
    private val currentCallDelegate: State<CallUiState>,
    private val stateDelegate: State<ChatRoomUiState>,
    private val voicePlayer: VoiceMessagePlayer,
    private val scope: CoroutineScope,
    private val onOpenUserDetail: (Long) -> Unit,
    private val mentionNames: Map<Long, String>,
    private val scrollUiState: ChatListScrollUiState,
    private val scrollButtonBottomPadding: Float,
    private val showEmojiPanelDelegate: MutableState<Boolean>,
    private val showAttachPanelDelegate: MutableState<Boolean>,
    private val fileDownloads: SnapshotStateMap<String, FileDownloadUiState>,
    private val selectionModeDelegate: MutableState<Boolean>,
    private val selectedMsgIdsDelegate: MutableState<Set<String>>,
    private val messageBounds: SnapshotStateMap<String, Rect>,
    private val playingVoiceMsgIdDelegate: MutableState<String?>,
    private val preparingVoiceMsgIdDelegate: MutableState<String?>,
    private val imagePreviewMsgIdDelegate: MutableState<String?>,
    private val videoPreviewUrlDelegate: MutableState<String?>,
    private val voiceEarpieceDelegate: MutableState<Boolean>,
    private val stickerPickerInitialPackDelegate: MutableState<String?>,
    private val actionMessageDelegate: MutableState<MessageActionState?>,
    private val pendingJumpMsgIdDelegate: MutableState<String?>,
    private val pendingLinkUrlDelegate: MutableState<String?>,
    private val onOpenConversation: (Conversation, String?) -> Unit,
) {
    // Declared as an operator so an instance is called like a composable function, as
    // body(padding). The padding argument passes through unchanged. It is separate from
    // bottomListPadding and scrollButtonBottomPadding, which come from the constructor.
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // Reading chatAppearanceDelegate.value here, inside composition, subscribes this call to
        // the preset. When the preset changes, invoke recomposes and the palette is derived again.
        // Reading it once outside composition would freeze the palette at its first value.
        val themedPalette = chatAppearanceDelegate.value.themedPalette
        // Only code composed inside this block sees themedPalette through LocalChatPalette.
        // Anything the caller composes next to this body keeps whatever palette an outer provider
        // set.
        CompositionLocalProvider(LocalChatPalette provides themedPalette) {
            // A new ChatRoomScreenContent is built on each recomposition of invoke and run at once
            // by the trailing (). The holders are the same references each time, so state such as
            // selection or preview ids survives these rebuilds in the holders, not in the content
            // object. The two Float paddings become Dp here through .dp, so a bottomListPadding of
            // 56f arrives as 56.dp. Holder parameters drop the Delegate suffix, and stateDelegate
            // is passed as chatRoomState.
            ChatRoomScreenContent(
                padding = padding,
                browsingSavedCategory = browsingSavedCategory,
                savedSearch = savedSearch,
                savedSearchModel = savedSearchModel,
                messages = messages,
                searchListState = searchListState,
                listState = listState,
                keyboardController = keyboardController,
                bottomListPadding = bottomListPadding.dp,
                viewModel = viewModel,
                friends = friendsDelegate,
                profile = profileDelegate,
                friendsById = friendsById,
                membersById = membersById,
                titleState = titleStateDelegate,
                isGroup = isGroup,
                targetId = targetId,
                highlightedMsgId = highlightedMsgIdDelegate,
                context = context,
                currentCall = currentCallDelegate,
                chatRoomState = stateDelegate,
                voicePlayer = voicePlayer,
                scope = scope,
                onOpenUserDetail = onOpenUserDetail,
                mentionNames = mentionNames,
                scrollUiState = scrollUiState,
                scrollButtonBottomPadding = scrollButtonBottomPadding.dp,
                showEmojiPanel = showEmojiPanelDelegate,
                showAttachPanel = showAttachPanelDelegate,
                fileDownloads = fileDownloads,
                selectionMode = selectionModeDelegate,
                selectedMsgIds = selectedMsgIdsDelegate,
                messageBounds = messageBounds,
                playingVoiceMsgId = playingVoiceMsgIdDelegate,
                preparingVoiceMsgId = preparingVoiceMsgIdDelegate,
                imagePreviewMsgId = imagePreviewMsgIdDelegate,
                videoPreviewUrl = videoPreviewUrlDelegate,
                voiceEarpiece = voiceEarpieceDelegate,
                stickerPickerInitialPack = stickerPickerInitialPackDelegate,
                actionMessage = actionMessageDelegate,
                pendingJumpMsgId = pendingJumpMsgIdDelegate,
                pendingLinkUrl = pendingLinkUrlDelegate,
                onOpenConversation = onOpenConversation,
            )()
        }
    }
}
