/*
 * Routes a tap on a chat message either to selection toggling or to a per-type action. In
 * selection mode, a tap on any non-system message only adds or removes its identity in the
 * selected set. Otherwise the message type picks the branch. For image, voice, file and video
 * messages, outgoingMediaTapAction with the signed-in uid decides whether to retry through the
 * view model, preview or play, or do nothing. Results go out through the shared Compose states
 * passed in.
 */
package com.telbenex.im.feature.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.telbenex.im.core.di.AppContainer
import com.telbenex.im.core.rtc.CallUiState
import com.telbenex.im.core.sound.VoiceMessagePlayer
import com.telbenex.im.domain.model.Message
import com.telbenex.im.ui.feedback.AppMessages
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class MessageTapHandler(
    private val viewModel: ChatRoomViewModel,
    private val context: Context,
    private val scope: CoroutineScope,
    private val selectionMode: MutableState<Boolean>,
    private val selectedMsgIds: MutableState<Set<String>>,
    private val imagePreviewMsgId: MutableState<String?>,
    private val videoPreviewUrl: MutableState<String?>,
    private val voicePlayer: VoiceMessagePlayer,
    private val currentCall: State<CallUiState>,
    private val uiState: State<ChatRoomUiState>,
    private val voiceEarpiece: MutableState<Boolean>,
    private val stickerPickerInitialPack: MutableState<String?>,
    private val fileDownloads: SnapshotStateMap<String, FileDownloadUiState>,
) : (Message) -> Unit {
    override fun invoke(message: Message) {
        // System messages are never selectable, so in selection mode a tap on one falls through to
        // the type dispatch below and lands in the else branch.
        if (selectionMode.value && message.msgType != "system") {
            // Toggle selection; at most 100 messages can be selected.
            selectedMsgIds.value =
                if (selectedMsgIds.value.contains(message.identity)) {
                    selectedMsgIds.value - message.identity
                } else if (selectedMsgIds.value.size < 100) {
                    selectedMsgIds.value + message.identity
                } else {
                    // When 100 are already selected and this message is new, the set is left as
                    // is, so a 101st tap does nothing.
                    selectedMsgIds.value
                }
            return
        }
        when (message.msgType) {
            "image" -> {
                when (message.outgoingMediaTapAction(AppContainer.sessionManager.uid)) {
                    MediaTapAction.Retry -> viewModel.retryImage(context, message)
                    // The assignment inside let yields Unit, which is non-null, so the toast shows
                    // only when imageModel returns null.
                    MediaTapAction.Preview -> message.imageModel(context)?.let { imagePreviewMsgId.value = message.identity }
                        ?: AppMessages.toast(context, "图片正在准备，请稍后再试", 0).show()

                    MediaTapAction.Ignore -> Unit
                }
            }
            "voice" -> when (message.outgoingMediaTapAction(AppContainer.sessionManager.uid)) {
                MediaTapAction.Preview -> playVoiceMessage(
                    voicePlayer, currentCall, uiState, voiceEarpiece, message,
                )

                MediaTapAction.Retry -> viewModel.retryVoice(context, message)
                MediaTapAction.Ignore -> Unit
            }
            "file" -> when (message.outgoingMediaTapAction(AppContainer.sessionManager.uid)) {
                MediaTapAction.Retry -> viewModel.retryAttachment(context, message)
                // Opening or downloading runs in a coroutine launched on scope, so the tap handler
                // returns without waiting for it.
                MediaTapAction.Preview -> scope.launch {
                    openOrDownloadFileMessage(context, message, fileDownloads)
                }

                MediaTapAction.Ignore -> Unit
            }
            "video" -> when (message.outgoingMediaTapAction(AppContainer.sessionManager.uid)) {
                MediaTapAction.Preview -> videoPreviewUrl.value = message.mediaUrl()
                MediaTapAction.Retry -> viewModel.retryAttachment(context, message)
                MediaTapAction.Ignore -> Unit
            }
            "sticker" -> {
                // A sticker tap opens no preview; the pack inferred from its media URL becomes the
                // picker's starting pack.
                val packId = message.mediaUrl().inferStickerPackId()
                stickerPickerInitialPack.value = packId
            }
            else -> {
                // Any other type, including a system message tapped outside selection mode, is
                // handed to openExternalMediaMessage.
                context.openExternalMediaMessage(message)
            }
        }
    }
}
