/*
 * Renders the bottom of a chat room, choosing in order between nothing, a bar for a left group, a
 * multi-select action bar, or the full message composer. The class receives the screen's state
 * holders, activity-result launchers and view model from its caller and keeps no state of its own.
 * Reading the holders inside invoke subscribes the composition to them, and the composer's
 * callbacks write panel, voice, selection and pending-call flags back into those same holders.
 * Text, edits, mentions, stickers, voice notes and calls are passed to the view model, and camera,
 * file and permission launchers are started from here. Each visible bar writes its measured pixel
 * height into bottomBarHeightPx.
 */
package com.telbenex.im.feature.chat

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.imePadding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.core.content.ContextCompat
import com.telbenex.im.core.rtc.CallMediaType
import com.telbenex.im.core.ws.ConversationActivity
import com.telbenex.im.domain.model.GroupMember
import com.telbenex.im.domain.model.Message
import com.telbenex.im.domain.model.canForward

/**
 * Every MutableState field is owned by the caller, so a write made here is seen by the rest of the
 * screen, and a change made elsewhere is read here on the next recomposition. The camera URIs and
 * pendingCallType are written just before the matching launcher starts, which leaves the chosen
 * URI or call type in caller-owned state.
 */
internal class ChatRoomScreenBottomContent(
    private val browsingSavedCategory: Boolean,
    private val selectionMode: MutableState<Boolean>,
    private val uiState: State<ChatRoomUiState>,
    private val isQuitGroup: Boolean,
    private val messages: List<Message>,
    private val onForwardMessages: (List<Message>) -> Unit,
    private val viewModel: ChatRoomViewModel,
    private val isGroup: Boolean,
    private val canMentionAll: Boolean,
    private val myUid: Long,
    private val inputFocusRequester: FocusRequester,
    private val activity: ConversationActivity,
    private val context: Context,
    private val audioPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val keyboardController: SoftwareKeyboardController?,
    private val cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    private val cameraPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val videoCaptureLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    private val videoCameraPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val filePicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val callPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val riskRestricted: Boolean,
    private val bottomBarHeightPx: MutableIntState,
    private val selectedMsgIds: MutableState<Set<String>>,
    private val deleteSelection: MutableState<List<Message>>,
    private val groupMuteBlocked: State<Boolean>,
    private val voiceMode: MutableState<Boolean>,
    private val voiceHolding: MutableState<Boolean>,
    private val voiceCanceling: MutableState<Boolean>,
    private val voiceSeconds: MutableState<Int>,
    private val mentionNames: Map<Long, String>,
    private val showAttachPanel: MutableState<Boolean>,
    private val showEmojiPanel: MutableState<Boolean>,
    private val members: State<List<GroupMember>>,
    private val mediaPickerType: MutableState<ChatMediaType?>,
    private val cameraImageUri: MutableState<Uri>,
    private val cameraVideoUri: MutableState<Uri>,
    private val showBurnSelector: MutableState<Boolean>,
    private val pendingCallType: MutableState<CallMediaType?>,
) {
    // Called like a function from a composable scope. Each .value read on a State field inside
    // ties this composition to that field, so the bar is redrawn when the field changes.
    @Composable
    operator fun invoke() {
        // An edit in progress or selection mode overrides the empty case. For example, when
        // browsing a saved category with selection off and editing null, nothing is drawn; once
        // editing is set, the code falls through to the composer.
        if (browsingSavedCategory && !selectionMode.value && uiState.value.editing == null) {
            // No input bar while browsing a saved category.
        } else {
            // imePadding lifts the divider and the bar together above the soft keyboard.
            Column(
                modifier = Modifier.imePadding(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                // An active edit outranks the quit state, so the composer and its editing state
                // still show for a group the user has left.
                if (isQuitGroup && uiState.value.editing == null) {
                    // A group the user has left shows this bar instead of the composer.
                    QuitGroupInputBar(
                        modifier = Modifier.onGloballyPositioned {
                            // The bar stores its laid-out height in pixels in the shared int, and
                            // the other branches do the same. The empty branch at the top writes
                            // nothing, so there the value keeps the last height stored.
                            bottomBarHeightPx.value =
                                it.size.height
                        },
                    )
                } else {
                    // Selection also yields to editing: when editing is set, the composer is shown
                    // even while messages are selected.
                    if (selectionMode.value && uiState.value.editing == null) {
                        // Only selected ids that still match a message in messages are kept, so an
                        // id whose message is no longer in the list drops out here.
                        val selectedItems = messages
                            .filter { it.identity in selectedMsgIds.value }
                        // selectedCount counts ids, while canForward needs every id to match a
                        // message. For example, with 3 ids selected but only 2 found in messages,
                        // the sizes differ and forwarding is off, even if both found messages pass
                        // canForward.
                        MessageSelectionBottomBar(
                            selectedCount = selectedMsgIds.value.size,
                            canForward = selectedItems.isNotEmpty() &&
                                selectedItems.size == selectedMsgIds.value.size &&
                                selectedItems.all { it.canForward() },
                            modifier = Modifier.onGloballyPositioned {
                                // Same height reporting as the other bars, so the shared value
                                // follows whichever bar is laid out.
                                bottomBarHeightPx.value =
                                    it.size.height
                            },
                            onForward = {
                                val currentSelected = messages
                                    .filter { it.identity in selectedMsgIds.value }
                                    .sortedBy { it.timestamp }
                                if (currentSelected.isNotEmpty() && currentSelected.all { it.canForward() }) {
                                    // The list is rebuilt when the button is clicked and sorted by
                                    // timestamp, so forwarded messages are handed over oldest
                                    // first. This check asks only for a non-empty list whose every
                                    // item passes canForward; it does not compare it with the
                                    // number of selected ids.
                                    onForwardMessages(currentSelected)
                                    // Selection mode and the ids are cleared only after a forward;
                                    // if the check fails, both stay as they were.
                                    selectionMode.value = false
                                    selectedMsgIds.value = emptySet()
                                }
                            },
                            onDelete = {
                                deleteSelection.value =
                                    messages.filter { it.identity in selectedMsgIds.value }
                            },
                            onCancel = {
                                selectionMode.value = false
                                selectedMsgIds.value = emptySet()
                            },
                        )
                    } else {
                        // A single snapshot of uiState supplies the composer's arguments.
                        // Callbacks such as onInputChange read uiState.value again when they run,
                        // so they see the state as it is at that moment.
                        val ui = uiState.value
                        // Toggling the attach panel closes the emoji panel and the reverse, and
                        // most actions close both. editingState gets the whole snapshot only while
                        // editing is set, otherwise null. The primary call action shows only for a
                        // one-to-one chat that is not saved, and the secondary action is hidden in
                        // saved chats. quotedSenderName looks up mentionNames by the reply's
                        // fromUid and becomes an empty string when there is no reply or no name.
                        ChatBottomSection(
                            input = ui.input,
                            uploading = ui.uploading,
                            voiceMode = voiceMode.value,
                            voiceHolding = voiceHolding.value,
                            voiceCanceling = voiceCanceling.value,
                            voiceSeconds = voiceSeconds.value,
                            replyTo = ui.replyTo,
                            burnSeconds = ui.burnSeconds,
                            showAttachPanel = showAttachPanel.value,
                            showEmojiPanel = showEmojiPanel.value,
                            isGroup = isGroup,
                            members = members.value,
                            mentionQuery = ui.mentionQuery,
                            showMentionPanel = ui.showMentionPanel,
                            canMentionAll = canMentionAll,
                            myUid = myUid,
                            inputFocusRequester = inputFocusRequester,
                            onInputChange = {
                                viewModel.onInputChange(it)
                                if (uiState.value.editing == null) {
                                    // The typing signal is sent only when no edit is active, and
                                    // it is re-checked after onInputChange has run. It is true for
                                    // any non-blank text, so input of only spaces sends false.
                                    activity.input(viewModel, it.isNotBlank())
                                }
                            },
                            onInputFocusChange = { focused ->
                                if (!focused) {
                                    // Losing focus always sends false, editing or not, while
                                    // gaining focus sends nothing.
                                    activity.input(viewModel, false)
                                }
                            },
                            onSendText = {
                                viewModel.send()
                                showEmojiPanel.value = false
                                showAttachPanel.value = false
                            },
                            onSendMessage = { viewModel.sendMessage() },
                            onToggleVoiceMode = {
                                showEmojiPanel.value = false; showAttachPanel.value = false
                                voiceMode.value = !voiceMode.value
                            },
                            onVoiceRecordStart = {
                                showEmojiPanel.value = false; showAttachPanel.value = false
                                voiceCanceling.value = false
                                if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                                    // voiceCanceling is reset before this point, so a
                                    // drag-to-cancel flag left over from an earlier press cannot
                                    // cancel the new recording. Recording starts before
                                    // voiceHolding is set.
                                    viewModel.startVoiceRecording(context)
                                    voiceHolding.value = true
                                } else {
                                    // Without the permission, only the request is launched;
                                    // voiceHolding stays false and nothing records on this press.
                                    audioPermission.launch(Manifest.permission.RECORD_AUDIO)
                                }
                            },
                            onVoiceRecordEnd = {
                                val shouldCancel = voiceCanceling.value
                                voiceHolding.value = false; voiceCanceling.value = false
                                if (shouldCancel) viewModel.cancelVoiceRecording() else viewModel.finishVoiceRecording()
                            },
                            onVoiceRecordCancel = {
                                voiceHolding.value = false; voiceCanceling.value = false
                                viewModel.cancelVoiceRecording()
                            },
                            onVoiceCancelingChanged = { voiceCanceling.value = it },
                            onToggleAttachPanel = {
                                keyboardController?.hide()
                                showEmojiPanel.value = false
                                showAttachPanel.value = !showAttachPanel.value
                            },
                            onToggleEmojiPanel = {
                                keyboardController?.hide()
                                showAttachPanel.value = false
                                showEmojiPanel.value = !showEmojiPanel.value
                            },
                            onFocusInput = {
                                showEmojiPanel.value = false; showAttachPanel.value = false
                                inputFocusRequester.requestFocus()
                                keyboardController?.show()
                            },
                            onMentionQuery = { viewModel.onMentionQuery(it) },
                            onSendSticker = { url, w, h ->
                                viewModel.sendSticker(url, w, h)
                                showEmojiPanel.value = false
                            },
                            onSelectAlbum = {
                                showAttachPanel.value = false; showEmojiPanel.value = false
                                mediaPickerType.value = ChatMediaType.Album
                            },
                            onTakePhoto = {
                                showAttachPanel.value = false; showEmojiPanel.value = false
                                if (ContextCompat.checkSelfPermission(
                                        context,
                                        Manifest.permission.CAMERA,
                                    ) == PackageManager.PERMISSION_GRANTED
                                ) {
                                    // A new destination URI is made only once the camera
                                    // permission is granted.
                                    val uri = createCameraImageUri(context)
                                    // The URI is stored in caller-owned state before the launcher
                                    // starts, so the capture destination is held outside this
                                    // call.
                                    cameraImageUri.value = uri
                                    cameraLauncher.launch(uri)
                                } else {
                                    // Without the permission, only the request starts; no URI is
                                    // created and cameraImageUri keeps its previous value.
                                    cameraPermission.launch(Manifest.permission.CAMERA)
                                }
                            },
                            onRecordVideo = {
                                showAttachPanel.value = false; showEmojiPanel.value = false
                                if (ContextCompat.checkSelfPermission(
                                        context,
                                        Manifest.permission.CAMERA,
                                    ) == PackageManager.PERMISSION_GRANTED
                                ) {
                                    // Same order as for photos: create the video URI, store it in
                                    // cameraVideoUri, then launch the capture.
                                    val uri = createCameraVideoUri(context)
                                    cameraVideoUri.value = uri
                                    videoCaptureLauncher.launch(uri)
                                } else {
                                    // Without the permission, only the camera request is launched,
                                    // and cameraVideoUri is left unchanged.
                                    videoCameraPermission.launch(Manifest.permission.CAMERA)
                                }
                            },
                            onPickFile = {
                                showAttachPanel.value = false; showEmojiPanel.value = false
                                filePicker.launch(arrayOf("*/*"))
                            },
                            onBurnSelect = {
                                showAttachPanel.value = false; showEmojiPanel.value = false
                                showBurnSelector.value = true
                            },
                            onShowBurnSelector = { showBurnSelector.value = true },
                            showPrimaryCallAction = !isGroup && !viewModel.isSaved,
                            showSecondaryAction = !viewModel.isSaved,
                            onStartVoiceCall = {
                                showAttachPanel.value = false; showEmojiPanel.value = false
                                if (ContextCompat.checkSelfPermission(
                                        context,
                                        Manifest.permission.RECORD_AUDIO,
                                    ) == PackageManager.PERMISSION_GRANTED
                                ) {
                                    // A voice call needs only RECORD_AUDIO; the camera is not
                                    // checked.
                                    viewModel.startVoiceCall()
                                } else {
                                    // The wanted call type is written before the request, so
                                    // caller-owned state records which call was asked for while
                                    // the permission dialog is open.
                                    pendingCallType.value = CallMediaType.Audio
                                    // The multi-permission launcher is used here with one entry,
                                    // the same launcher that video calls use with two.
                                    callPermissionLauncher.launch(arrayOf(Manifest.permission.RECORD_AUDIO))
                                }
                            },
                            onStartVideoCall = {
                                showAttachPanel.value = false; showEmojiPanel.value = false
                                val hasAudio = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                                val hasCamera = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                                if (hasAudio && hasCamera) viewModel.startVideoCall()
                                else {
                                    // Either missing permission sends both in one request. For
                                    // example, with audio granted but camera denied, hasCamera is
                                    // false and both RECORD_AUDIO and CAMERA are requested.
                                    pendingCallType.value = CallMediaType.Video
                                    callPermissionLauncher.launch(arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA))
                                }
                            },
                            onSelectMention = { uid, name ->
                                viewModel.selectMention(uid, name)
                                showAttachPanel.value = false; showEmojiPanel.value = false
                            },
                            onSecondaryAction = { viewModel.requestFriendApply() },
                            modifier = Modifier.onGloballyPositioned {
                                // The composer reports its height the same way as the other bars,
                                // so the shared value follows panel and keyboard-driven size
                                // changes after each layout.
                                bottomBarHeightPx.value =
                                    it.size.height
                            },
                            editingState = ui.takeIf { it.editing != null },
                            onCancelEditing = {
                                viewModel.cancelEdit()
                                showEmojiPanel.value = false; showAttachPanel.value = false
                            },
                            onContinueEditing = { viewModel.continueEdit() },
                            riskRestricted = riskRestricted,
                            groupMuteBlocked = groupMuteBlocked.value,
                            quotedSenderName = ui.replyTo?.let { mentionNames[it.fromUid] }.orEmpty(),
                        )
                    }
                }
            }
        }
    }
}
