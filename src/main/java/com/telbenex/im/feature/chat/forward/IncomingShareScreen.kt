/*
 * Lets the user pick a chat to receive a shared item, with a short preview of what is being
 * shared. ForwardMessageViewModel holds the search keyword, the selected tab and the recent,
 * friend and group target lists, and this screen only renders them and sends edits back. Tapping a
 * target makes sure a conversation with it exists through chatRepository, then passes the returned
 * Long and the target to onSelect. The local selecting flag disables the list while that call
 * runs, and a failure shows a message through error.
 */
package com.telbenex.im.feature.chat.forward

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.telbenex.im.core.di.AppContainer
import com.telbenex.im.core.share.IncomingShare
import com.telbenex.im.ui.components.TelbenexBackTopBar
import com.telbenex.im.ui.feedback.MessageEffect
import kotlinx.coroutines.launch

@Composable
fun IncomingShareScreen(
    draft: IncomingShare,
    onDismiss: () -> Unit,
    onSelect: (Long, ForwardTargetUi) -> Unit,
) {
    // The key includes the share id and the current session uid, so a new share or a different
    // signed-in user gets its own ViewModel rather than one cached under the same owner; the
    // factory is built with an empty list.
    val vm: ForwardMessageViewModel = viewModel(
        key = "share-${draft.id}-${AppContainer.sessionManager.uid}",
        factory = ForwardMessageViewModel.Factory(emptyList()),
    )
    val state by vm.state.collectAsState()
    val recent by vm.recentTargets.collectAsState()
    val friends by vm.friendTargets.collectAsState()
    val groups by vm.groupTargets.collectAsState()
    val scope = rememberCoroutineScope()
    var selecting by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Always enabled, so system back calls onDismiss just as the top bar's back arrow does.
    BackHandler(enabled = true, onBack = onDismiss)
    Scaffold(
        topBar = { TelbenexBackTopBar(title = "分享给", onBack = onDismiss) },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            Text(
                text = if (draft.attachments.isEmpty()) {
                    // With no attachments, up to the first 120 characters of the text are shown;
                    // with, say, 2 attachments, only the file count 2 is shown and the text is
                    // ignored.
                    draft.text.take(120)
                } else {
                    "已选择 ${draft.attachments.size} 个文件"
                },
                modifier = Modifier.padding(16.dp),
                maxLines = 3,
            )
            OutlinedTextField(
                value = state.keyword,
                onValueChange = vm::onKeywordChange,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                placeholder = { Text("搜索") },
                singleLine = true,
            )
            // Tab badges count the whole lists, not only what the current tab shows.
            ForwardTargetTabRow(
                selectedTab = state.selectedTab,
                recentCount = recent.size,
                friendCount = friends.size,
                groupCount = groups.size,
                onTabSelected = vm::selectTab,
            )
            // The callback clears error after it is shown, so a later failure sets it again.
            MessageEffect(message = error) { error = null }
            ForwardTargetList(
                targets = when (state.selectedTab) {
                    ForwardTargetTab.Recent -> recent
                    ForwardTargetTab.Friends -> friends
                    ForwardTargetTab.Groups -> groups
                },
                selectedKeys = emptySet(),
                showCheckbox = false,
                enabled = !selecting,
                emptyText = "暂无可选择的会话",
                onTargetClick = { target ->
                    selecting = true
                    scope.launch {
                        // Any exception from either repository call lands in onFailure.
                        runCatching {
                            // Groups and single users need different repository calls; both
                            // receive the same id, title and avatar.
                            if (target.isGroup) {
                                AppContainer.chatRepository.ensureGroupConversation(
                                    target.targetId,
                                    target.title,
                                    target.avatar,
                                )
                            } else {
                                AppContainer.chatRepository.ensurePrivateConversation(
                                    target.targetId,
                                    target.title,
                                    target.avatar,
                                )
                            }
                        }.onSuccess { onSelect(it, target) }
                            .onFailure { error = "打开会话失败，请重试" }
                        // Reached after success or failure, so the list is enabled again; on
                        // success onSelect has already run by then.
                        selecting = false
                    }
                },
                modifier = Modifier.weight(1f),
                indexed = state.selectedTab == ForwardTargetTab.Friends,
            )
        }
    }
}
