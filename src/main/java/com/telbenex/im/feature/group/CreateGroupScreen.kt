/*
 * Shows a screen for creating a group chat by naming it and picking friends. The view model owns
 * the name, the selected ids, the create flag and one-shot outcomes, while the search keyword
 * stays local to the screen and only filters the list. Both the list rows and the chips in the
 * search row send picks back through toggleMember. When the view model exposes a created group,
 * the screen makes sure a group conversation exists and then hands navigation to onOpenChat.
 */
package com.telbenex.im.feature.group

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.compose.runtime.collectAsState
import com.telbenex.im.core.di.AppContainer
import com.telbenex.im.ui.components.FriendPickerSearchRow
import com.telbenex.im.ui.components.IndexedSelectableUserList
import com.telbenex.im.ui.components.PlainPickerNameField
import com.telbenex.im.ui.components.TelbenexBackTopBar
import com.telbenex.im.ui.components.WeChatPickerActionButton
import com.telbenex.im.ui.components.filterUsersByKeyword
import com.telbenex.im.ui.feedback.AppMessages

@Composable
fun CreateGroupScreen(
    onBack: () -> Unit,
    onOpenChat: (conversationId: Long, groupId: Long, separateFromContacts: Boolean, title: String) -> Unit,
    viewModel: CreateGroupViewModel = viewModel(),
) {
    val state by viewModel.state.collectAsState()
    val friends by viewModel.friends.collectAsState()
    // Captured during composition so the message effect below can show messages without reading a
    // composition local inside a coroutine.
    val messageContext = LocalContext.current
    var keyword by remember { mutableStateOf("") }
    // Recomputed only when the friend list or the keyword changes, not on every recomposition.
    val filtered = remember(friends, keyword) { friends.filterUsersByKeyword(keyword) }
    // Built from friends, so chips keep the friend-list order, and a selected id with no matching
    // friend gets no chip.
    val selectedUsers = remember(friends, state.selectedIds) {
        friends.filter { it.userId in state.selectedIds }
    }

    // Keyed on the message, so consumeMessage is what lets the same text fire again: it returns to
    // null first, and the key changes when it is set once more.
    LaunchedEffect(state.message) {
        val msg = state.message ?: return@LaunchedEffect
        AppMessages.show(messageContext, msg)
        viewModel.consumeMessage()
    }
    // If createdGroup changes while this runs, the effect is cancelled and restarted with the new
    // value.
    LaunchedEffect(state.createdGroup) {
        val group = state.createdGroup ?: return@LaunchedEffect
        val conversationId = AppContainer.chatRepository.ensureGroupConversation(
            groupId = group.groupId,
            title = group.name,
            avatar = group.avatar,
        )
        // Passes true for separateFromContacts on every group opened from this screen.
        onOpenChat(conversationId, group.groupId, true, group.name)
    }

    // With three friends selected, the action reads "创建(3)". With none selected it reads "创建" and
    // is disabled.
    Scaffold(
        topBar = {
            TelbenexBackTopBar(
                title = "新建群聊",
                onBack = onBack,
                actions = {
                    val confirmLabel = if (state.selectedIds.isEmpty()) {
                        "创建"
                    } else {
                        "创建(${state.selectedIds.size})"
                    }
                    WeChatPickerActionButton(
                        text = confirmLabel,
                        enabled = state.selectedIds.isNotEmpty(),
                        loading = state.creating,
                        onClick = viewModel::create,
                        modifier = Modifier.padding(end = 10.dp),
                    )
                },
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
        ) {
            Spacer(modifier = Modifier.height(8.dp))
            PlainPickerNameField(
                value = state.groupName,
                onValueChange = viewModel::updateName,
                placeholder = "请输入群名称（最多 25 个字）",
            )
            Spacer(modifier = Modifier.height(8.dp))
            // Removing a chip calls the same toggleMember as the list, so selection lives in one
            // place.
            FriendPickerSearchRow(
                keyword = keyword,
                onKeywordChange = { keyword = it },
                selectedUsers = selectedUsers,
                onRemoveUser = viewModel::toggleMember,
            )
            // While a create request is running, the rows are disabled.
            IndexedSelectableUserList(
                users = filtered,
                selectedIds = state.selectedIds,
                emptyText = "暂无可选好友",
                onToggle = viewModel::toggleMember,
                modifier = Modifier.weight(1f),
                enabled = !state.creating,
            )
        }
    }
}
