/*
 * Stateless composer: every flag and text comes from the chat screen and every action goes back
 * through a callback. The one exception is the sticker panel, which keeps its own selected pack,
 * preview and recent list. Order in the column is fixed: edit bar or else reply bar, then the
 * mention list, then either a blocked notice that ends the column or the input row followed by the
 * sticker and attachment panels. Editing narrows the row to the text field and a save button.
 * Recent stickers persist in shared preferences as a comma-joined list of packId|stickerId keys,
 * the same keys the sticker grid uses.
 */
package com.telbenex.im.feature.chat

import android.content.Context
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AddCircleOutline
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.EmojiEmotions
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Photo
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.telbenex.im.core.sticker.StickerConfig
import com.telbenex.im.core.sticker.StickerItem
import com.telbenex.im.domain.model.GroupMember
import com.telbenex.im.domain.model.Message
import com.telbenex.im.ui.components.TelbenexAvatar

/**
 * The composer under the chat: edit or reply bar, @ member list, the input row (text or
 * hold-to-talk) and the sticker or attachment panel below it.
 */
@Composable
internal fun ChatBottomSection(
    input: String,
    uploading: Boolean,
    voiceMode: Boolean,
    voiceHolding: Boolean,
    voiceCanceling: Boolean,
    voiceSeconds: Int,
    replyTo: Message?,
    burnSeconds: Int,
    showAttachPanel: Boolean,
    showEmojiPanel: Boolean,
    isGroup: Boolean,
    members: List<GroupMember>,
    mentionQuery: String,
    showMentionPanel: Boolean,
    canMentionAll: Boolean,
    myUid: Long,
    inputFocusRequester: FocusRequester,
    onInputChange: (String) -> Unit,
    onInputFocusChange: (Boolean) -> Unit,
    onSendText: () -> Unit,
    onSendMessage: () -> Unit,
    onToggleVoiceMode: () -> Unit,
    onVoiceRecordStart: () -> Unit,
    onVoiceRecordEnd: () -> Unit,
    onVoiceRecordCancel: () -> Unit,
    onVoiceCancelingChanged: (Boolean) -> Unit,
    onToggleAttachPanel: () -> Unit,
    onToggleEmojiPanel: () -> Unit,
    onFocusInput: () -> Unit,
    onMentionQuery: (String) -> Unit,
    onSendSticker: (String, Int, Int) -> Unit,
    onSelectAlbum: () -> Unit,
    onTakePhoto: () -> Unit,
    onRecordVideo: () -> Unit,
    onPickFile: () -> Unit,
    onBurnSelect: () -> Unit,
    onShowBurnSelector: () -> Unit,
    showPrimaryCallAction: Boolean,
    showSecondaryAction: Boolean,
    onStartVoiceCall: () -> Unit,
    onStartVideoCall: () -> Unit,
    onSelectMention: (Long, String) -> Unit,
    onSecondaryAction: () -> Unit,
    modifier: Modifier = Modifier,
    editingState: ChatRoomUiState?,
    onCancelEditing: () -> Unit,
    onContinueEditing: () -> Unit,
    riskRestricted: Boolean,
    groupMuteBlocked: Boolean,
    quotedSenderName: String,
) {
    Column(modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface).navigationBarsPadding()) {
        // The edit bar wins over the reply bar. editLatest, when present, shows in up to two
        // lines, and a conflict adds the continue button beside cancel.
        if (editingState != null) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(if (editingState.editConflict) "消息已在其他设备上修改" else "编辑消息", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary)
                    editingState.editLatest?.let { Text(it, maxLines = 2, style = MaterialTheme.typography.bodySmall) }
                }
                if (editingState.editConflict) TextButton(onClick = onContinueEditing) { Text("继续编辑") }
                TextButton(onClick = onCancelEditing) { Text("取消") }
            }
        } else if (replyTo != null) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                ReplyPreviewBody(replyTo.composerReplyPreview(quotedSenderName))
            }
        }
        // Shown only in groups, even if showMentionPanel is set in a one-to-one chat.
        if (showMentionPanel && isGroup) {
            // Recomputed only when members, the query, the @all permission or the own uid change.
            val choices = remember(members, mentionQuery, canMentionAll, myUid) {
                // The @all entry uses uid -1, which ChatMentionRow checks to draw a plain icon. It
                // is added in front after the members are filtered, so it stays listed whatever
                // the query is.
                val all = if (canMentionAll) listOf(MentionChoice(-1L, "全体成员", null, 0)) else emptyList()
                // Own account is left out, and a blank nickname falls back to the username. The
                // query is matched ignoring case against name, username and remark, and a blank
                // query keeps everyone. For example, query li keeps a member whose remark is Lily
                // even if the name and username lack it.
                all + members.filter { it.userId != myUid }
                    .map { MentionChoice(it.userId, it.nickname.ifBlank { it.username }, it.avatar, it.role, it.username, it.remark) }
                    .filter { mentionQuery.isBlank() || it.name.contains(mentionQuery, true) || it.username.contains(mentionQuery, true) || it.remark.contains(mentionQuery, true) }
            }
            LazyColumn(Modifier.fillMaxWidth().heightIn(max = 220.dp)) {
                // ChatMentionPanelItem returns a composable that is called with the lazy item
                // scope and the row index.
                items(choices.size, contentType = ChatMentionPanelKeyDefault(choices)) { index ->
                    ChatMentionPanelItem(choices, onSelectMention)(this, index)
                }
            }
        }
        // A risk restriction wins over a group mute when both hold.
        val blockedText = when {
            riskRestricted -> "账号存在风险，暂时无法发送消息"
            groupMuteBlocked -> "全员禁言中"
            else -> null
        }
        // The notice replaces the input row and both panels, but only outside editing. An edit in
        // progress keeps its field so it can still be saved or cancelled.
        if (blockedText != null && editingState == null) {
            Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
                Text(blockedText, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            return@Column
        }
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            // The voice toggle and hold button are hidden while editing, so an edit always uses
            // the text field even if voiceMode is on.
            if (editingState == null) {
                IconButton(onClick = onToggleVoiceMode) {
                    Icon(if (voiceMode) Icons.Filled.Keyboard else Icons.Filled.Mic, contentDescription = if (voiceMode) "键盘" else "语音")
                }
            }
            if (voiceMode && editingState == null) {
                VoiceHoldButton(voiceHolding, voiceCanceling, voiceSeconds, onVoiceRecordStart, onVoiceRecordEnd, onVoiceRecordCancel, onVoiceCancelingChanged, Modifier.weight(1f))
            } else {
                // Gaining focus reports it and also calls onFocusInput; losing focus only reports
                // it. The field grows from 44 to 140dp with its text. The keyboard send key sends
                // a new message outside editing and calls onSendText while editing.
                OutlinedTextField(
                    value = input,
                    onValueChange = onInputChange,
                    modifier = Modifier.weight(1f).heightIn(min = 44.dp, max = 140.dp)
                        .focusRequester(inputFocusRequester)
                        .onFocusChanged { state -> onInputFocusChange(state.isFocused); if (state.isFocused) onFocusInput() },
                    placeholder = { Text(if (burnSeconds > 0) "阅后即焚消息" else "发送消息") },
                    visualTransformation = rememberComposerEmojiTransformation(),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                    keyboardActions = KeyboardActions(onSend = { if (editingState == null) onSendMessage() else onSendText() }),
                    shape = RoundedCornerShape(20.dp),
                )
            }
            // The fire icon appears only when a burn timer is set, and it reopens the timer
            // choice.
            if (burnSeconds > 0 && editingState == null) {
                IconButton(onClick = onShowBurnSelector) {
                    Icon(Icons.Filled.LocalFireDepartment, contentDescription = "阅后即焚", tint = Color(0xFFFF5722))
                }
            }
            if (editingState == null) {
                IconButton(onClick = onToggleEmojiPanel) { Icon(Icons.Filled.EmojiEmotions, contentDescription = "表情") }
            }
            // Send shows while there is text or an edit. During an edit it is disabled with blank
            // text or while the edit is saving. A tap always calls onSendText, unlike the keyboard
            // key outside editing.
            if (input.isNotBlank() || editingState != null) {
                IconButton(onClick = onSendText, enabled = input.isNotBlank() && editingState?.savingEdit != true) {
                    Icon(Icons.AutoMirrored.Filled.Send, contentDescription = if (editingState != null) "保存" else "发送", tint = MaterialTheme.colorScheme.primary)
                }
            } else {
                // Without text the same slot holds the attachment toggle, which is disabled during
                // an upload.
                IconButton(onClick = onToggleAttachPanel, enabled = !uploading) { Icon(Icons.Filled.AddCircleOutline, contentDescription = "更多") }
            }
        }
        // The sticker and attachment panels have separate flags, so both are drawn if both are
        // set; editing hides both.
        if (showEmojiPanel && editingState == null) {
            ChatStickerPanel(onSendSticker)
        }
        if (showAttachPanel && editingState == null) {
            // Five fixed actions come first, then voice and video calls when showPrimaryCallAction
            // is set, then a friend request only in one-to-one chats. That makes at most eight
            // items, two rows of the four-column grid.
            val items = buildList {
                add(AttachmentItem(Icons.Filled.Photo, "相册", Color(0xFF4CAF50), onSelectAlbum))
                add(AttachmentItem(Icons.Filled.CameraAlt, "拍照", Color(0xFF2196F3), onTakePhoto))
                add(AttachmentItem(Icons.Filled.Videocam, "拍视频", Color(0xFF9C27B0), onRecordVideo))
                add(AttachmentItem(Icons.Filled.AttachFile, "文件", Color(0xFFFF9800), onPickFile))
                add(AttachmentItem(Icons.Filled.LocalFireDepartment, "阅后即焚", Color(0xFFFF5722), onBurnSelect))
                if (showPrimaryCallAction) {
                    add(AttachmentItem(Icons.Filled.Call, "语音通话", Color(0xFF009688), onStartVoiceCall))
                    add(AttachmentItem(Icons.Filled.Videocam, "视频通话", Color(0xFF3F51B5), onStartVideoCall))
                }
                if (showSecondaryAction && !isGroup) add(AttachmentItem(Icons.Filled.PersonAdd, "申请好友", Color(0xFF607D8B), onSecondaryAction))
            }
            LazyVerticalGrid(
                columns = GridCells.Fixed(4),
                modifier = Modifier.fillMaxWidth().height(200.dp).padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The key selector passed picks each item's label, so labels in this list must
                // stay distinct; all eight now differ. Items are tappable only when no upload
                // runs.
                items(items.size, key = AttachmentPanelKeyLambda({ it.text }, items)) { index ->
                    AttachmentPanelItemContent(items, !uploading)(this, index)
                }
            }
        }
    }
}

/** Hold to talk; sliding up past 80dp turns the release into a cancel. */
@Composable
private fun VoiceHoldButton(
    holding: Boolean,
    canceling: Boolean,
    seconds: Int,
    onStart: () -> Unit,
    onEnd: () -> Unit,
    onCancel: () -> Unit,
    onCancelingChanged: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Converted to pixels with the current density: 80dp is 240px at density 3.
    val cancelDistance = with(LocalDensity.current) { 80.dp.toPx() }
    Box(
        modifier
            .height(44.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(if (holding) MaterialTheme.colorScheme.surfaceVariant else MaterialTheme.colorScheme.surfaceContainerHigh)
            .pointerInput(Unit) {
                // Each gesture starts recording on the first down and follows only that pointer.
                // It ends when the pointer lifts or its change is missing from an event.
                awaitEachGesture {
                    val down = awaitFirstDown()
                    onStart()
                    var cancel = false
                    while (true) {
                        val event = awaitPointerEvent()
                        val change = event.changes.firstOrNull { it.id == down.id } ?: break
                        // Screen y grows downward, so the finger is in the cancel zone when it is
                        // more than cancelDistance above its down point. Example: down at y 1000,
                        // now at 700, with 240px gives 300 > 240, so cancel is on.
                        val nowCancel = down.position.y - change.position.y > cancelDistance
                        // Only crossings into or out of the zone are reported, not every move.
                        if (nowCancel != cancel) { cancel = nowCancel; onCancelingChanged(cancel) }
                        if (!change.pressed) break
                    }
                    // onEnd runs for every release, inside or outside the cancel zone. The caller
                    // has the canceling state from onCancelingChanged to tell the two apart.
                    onEnd()
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        // The cancel text also needs holding, but the red colour follows canceling alone; the
        // seconds count comes from the caller.
        Text(
            when {
                holding && canceling -> "松开手指，取消发送"
                holding -> "松开发送 ${seconds}\""
                else -> "按住说话"
            },
            color = if (canceling) Color(0xFFD9363E) else MaterialTheme.colorScheme.onSurface,
        )
    }
}

/** The sticker panel: pack chips (全部, 最近, each pack) over a grid; tap sends, long press previews. */
@Composable
private fun ChatStickerPanel(onSendSticker: (String, Int, Int) -> Unit) {
    val context = LocalContext.current
    // The pack list is read once each time the panel enters composition.
    val packs = remember { StickerConfig.packs() }
    // Selection is all, recent or a packId; a packId that matches no pack gives an empty grid.
    val selectedPack = remember { mutableStateOf("all") }
    // Loaded from preferences once and also passed to every grid item along with the preview
    // state.
    val recentKeys = remember { mutableStateOf(recentStickerKeys(context)) }
    val previewSticker = remember { mutableStateOf<StickerItem?>(null) }
    // Recent keys whose sticker no longer exists are dropped by mapNotNull.
    val stickers = when (selectedPack.value) {
        "all" -> packs.flatMap { it.stickers }
        "recent" -> recentKeys.value.mapNotNull(StickerConfig::stickerByKey)
        else -> packs.firstOrNull { it.packId == selectedPack.value }?.stickers.orEmpty()
    }
    Column(Modifier.fillMaxWidth().height(260.dp)) {
        LazyRow(Modifier.fillMaxWidth().padding(horizontal = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            item { StickerPackAllItem(selectedPack.value) { selectedPack.value = it }(this) }
            // The recent chip is told whether the recent list has any entries.
            item { StickerPackRecentItem(selectedPack.value, recentKeys.value.isNotEmpty()) { selectedPack.value = it }(this) }
            items(packs.size) { index ->
                val pack = packs[index]
                StickerPackChip(pack.title, selectedPack.value == pack.packId, true, StickerPackSelectAction({ selectedPack.value = it }, pack))
            }
        }
        LazyVerticalGrid(
            columns = GridCells.Fixed(5),
            modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Grid keys join packId and stickerId in the form rememberRecentSticker stores, so a
            // sticker id used in two packs still gets two distinct keys in the all view.
            items(stickers.size, key = ChatStickerGridKey({ "${it.packId}|${it.stickerId}" }, stickers)) { index ->
                ChatStickerGridItem(stickers, context, onSendSticker, previewSticker, recentKeys)(this, index)
            }
        }
    }
    // The preview dialog shows the sticker at 200dp with Fit while one is set; dismissing clears
    // it.
    previewSticker.value?.let { sticker ->
        androidx.compose.ui.window.Dialog(onDismissRequest = { previewSticker.value = null }) {
            AsyncImage(sticker.url, contentDescription = "表情预览", modifier = Modifier.size(200.dp), contentScale = ContentScale.Fit)
        }
    }
}

/**
 * A 56dp image: a tap sends and a long press previews. combinedClickable needs the experimental
 * opt-in.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun StickerGridItem(sticker: StickerItem, onPreview: () -> Unit, onSend: () -> Unit) {
    AsyncImage(
        model = sticker.url,
        contentDescription = "表情",
        contentScale = ContentScale.Fit,
        modifier = Modifier.size(56.dp).clip(RoundedCornerShape(8.dp)).combinedClickable(onLongClick = onPreview, onClick = onSend),
    )
}

@Composable
internal fun StickerPackChip(label: String, selected: Boolean, enabled: Boolean, onClick: () -> Unit) {
    FilterChip(selected = selected, onClick = onClick, enabled = enabled, label = { Text(label) })
}

/**
 * The row shows the remark when one is set, but onSelect receives choice.name, so the chosen
 * mention carries the display name.
 */
@Composable
internal fun ChatMentionRow(choice: MentionChoice, onSelect: (Long, String) -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable { onSelect(choice.uid, choice.name) }.padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // uid -1 marks the @all entry, drawn with a generic person icon instead of an avatar.
        if (choice.uid == -1L) {
            Icon(Icons.Filled.Person, contentDescription = null, modifier = Modifier.size(32.dp))
        } else {
            TelbenexAvatar(choice.avatar, Modifier.size(32.dp).clip(CircleShape), choice.name)
        }
        Text(choice.remark.ifBlank { choice.name })
    }
}

/**
 * Icon on a tile tinted with the item's colour at 12% alpha. With enabled false, the whole column
 * ignores taps.
 */
@Composable
internal fun ChatAttachmentAction(item: AttachmentItem, enabled: Boolean) {
    Column(
        Modifier.clickable(enabled = enabled, onClick = item.onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Surface(shape = RoundedCornerShape(14.dp), color = item.color.copy(alpha = 0.12f)) {
            Icon(item.icon, contentDescription = item.text, tint = item.color, modifier = Modifier.padding(14.dp).size(28.dp))
        }
        Text(item.text, style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * Name of the SharedPreferences file; the list itself is stored under the key keys.
 */
private const val RECENT_STICKERS = "recent_stickers"

/**
 * Reads the comma-joined list. A missing value gives an empty list, and blank pieces are dropped.
 */
private fun recentStickerKeys(context: Context): List<String> =
    context.getSharedPreferences(RECENT_STICKERS, Context.MODE_PRIVATE).getString("keys", null)
        ?.split(',')?.filter { it.isNotBlank() }.orEmpty()

/** Puts the sticker first in the recent list (at most 24) and returns the new list. */
internal fun rememberRecentSticker(context: Context, sticker: StickerItem): List<String> {
    // Same key form as the sticker grid keys, so stored entries can be matched back to stickers.
    val key = "${sticker.packId}|${sticker.stickerId}"
    // Example: stored b,a,c and sending a gives a,b,c, so the key moves to the front with no
    // duplicate. Once 24 keys are stored, the oldest falls off the end.
    val keys = (listOf(key) + recentStickerKeys(context).filter { it != key }).take(24)
    // apply updates the in-memory preferences at once and writes to disk in the background, so the
    // next read here already sees the new list.
    context.getSharedPreferences(RECENT_STICKERS, Context.MODE_PRIVATE).edit().putString("keys", keys.joinToString(",")).apply()
    // Returned so the caller can refresh its state without reading preferences again.
    return keys
}

/**
 * The app ships no emoji artwork (res holds no emoji drawables), so every emoji is drawn with the
 * fonts and no inline image replaces it.
 */
internal fun emojiArtworkResource(emoji: String): Int? = null
