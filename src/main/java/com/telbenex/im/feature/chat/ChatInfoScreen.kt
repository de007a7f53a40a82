/*
 * Builds the chat info screen for one friend's conversation, driven by a ChatInfoViewModel that is
 * created per friend and whose state flow is collected on every recomposition. Pieces of that
 * state go down into private sections for the member row and the pin and mute switches, and user
 * actions come back up either as navigation lambdas or as calls to view model methods. One-shot
 * messages from the state are shown as app feedback and then handed back through consumeMessage.
 * Clearing history is a two-step flow: a tap stores a fresh request id, which opens a dialog whose
 * confirm calls clearMessages with that id.
 */
package com.telbenex.im.feature.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import com.telbenex.im.ui.components.TelbenexAvatar
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.telbenex.im.ui.components.TelbenexBackTopBar
import com.telbenex.im.ui.components.WeChatCell
import com.telbenex.im.ui.components.WeChatSectionGap
import com.telbenex.im.ui.feedback.AppMessages

import java.util.UUID

/**
 * The default view model key contains friendId, so each friend gets its own ViewModel instance in
 * the owner's store, and the factory receives friendId and fallbackTitle.
 */
@Composable
fun ChatInfoScreen(
    friendId: Long,
    fallbackTitle: String,
    onBack: () -> Unit,
    onOpenFriend: (Long) -> Unit,
    onCreateGroup: () -> Unit,
    onSearchChat: (Long, Long, Boolean, String) -> Unit,
    viewModel: ChatInfoViewModel = viewModel(
        key = "chat-info-$friendId",
        factory = ChatInfoViewModel.Factory(friendId, fallbackTitle),
    ),
) {
    val state by viewModel.state.collectAsState()
    val context = LocalContext.current
    // Null means the clear dialog is hidden; a non-null value both shows the dialog and is the
    // request id passed to clearMessages.
    var clearRequestId by remember { mutableStateOf<String?>(null) }

    // Keyed on the message value, so the effect runs again only when that value changes;
    // consumeMessage is called right after the message is shown.
    LaunchedEffect(state.message) {
        state.message?.let {
            AppMessages.show(context, it)
            viewModel.consumeMessage()
        }
    }

    Scaffold(
        topBar = { TelbenexBackTopBar(title = "聊天信息", onBack = onBack) },
        containerColor = MaterialTheme.colorScheme.background,
        contentWindowInsets = WindowInsets(left = 0.dp),
    ) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background)
                .padding(padding)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Spacer(Modifier.height(8.dp))
            ChatInfoMembersSection(
                displayName = state.displayName,
                avatar = state.avatar,
                operating = state.operating,
                onOpenFriend = { onOpenFriend(friendId) },
                onCreateGroup = onCreateGroup,
            )
            WeChatSectionGap()
            WeChatCell(
                title = "查找聊天记录",
                onClick = { onSearchChat(viewModel.convId, friendId, false, state.displayName) },
            )
            WeChatSectionGap()
            ChatInfoSettingsSection(
                pinned = state.pinned,
                muted = state.muted,
                enabled = !state.operating,
                onPin = viewModel::setPinned,
                onMute = viewModel::setMuted,
            )
            WeChatSectionGap(10.dp)
            WeChatCell(
                title = "清空聊天记录",
                color = Color(0xFFE53935),
                showArrow = false,
                onClick = { clearRequestId = UUID.randomUUID().toString() },
            )
        }
    }

    // Copying the delegated var to a local val allows the smart cast to non-null and pins the id
    // that the confirm lambda captures.
    val requestId = clearRequestId
    if (requestId != null) {
        ClearChatHistoryDialog(
            canClearEveryone = viewModel.canClearEveryone,
            operating = state.operating,
            onDismiss = { clearRequestId = null },
            onConfirm = { everyone ->
                viewModel.clearMessages(everyone, requestId) { clearRequestId = null }
            },
        )
    }
}

/** The friend's avatar and name, and the "+" that starts a group with this friend. */
@Composable
private fun ChatInfoMembersSection(
    displayName: String,
    avatar: String?,
    operating: Boolean,
    onOpenFriend: () -> Unit,
    onCreateGroup: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface).padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // The friend tile stays clickable even while operating, unlike the "+" tile below.
        Column(Modifier.width(56.dp).clickable(onClick = onOpenFriend), horizontalAlignment = Alignment.CenterHorizontally) {
            TelbenexAvatar(avatar, Modifier.size(52.dp).clip(RoundedCornerShape(6.dp)), displayName)
            // One line with an ellipsis keeps a long name inside the 56dp column.
            Text(displayName, style = MaterialTheme.typography.labelSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // The 52dp box uses the same clip and border shape, so it matches the avatar tile.
            Box(
                Modifier.size(52.dp).clip(RoundedCornerShape(6.dp))
                    .border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(6.dp))
                    .clickable(enabled = !operating, onClick = onCreateGroup),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Filled.Add, contentDescription = "发起群聊", tint = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

/**
 * Two switch rows share one enabled flag, so pin and mute are locked or unlocked together.
 */
@Composable
private fun ChatInfoSettingsSection(
    pinned: Boolean,
    muted: Boolean,
    enabled: Boolean,
    onPin: (Boolean) -> Unit,
    onMute: (Boolean) -> Unit,
) {
    Column(Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface)) {
        ChatInfoSwitchRow("置顶聊天", pinned, enabled, onPin)
        ChatInfoSwitchRow("消息免打扰", muted, enabled, onMute)
    }
}

@Composable
private fun ChatInfoSwitchRow(title: String, checked: Boolean, enabled: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f))
        // The switch is controlled: checked comes only from the caller's state, so a toggle shows
        // its new position only after onChange leads to a state update.
        Switch(checked = checked, onCheckedChange = onChange, enabled = enabled)
    }
}
