/*
 * Shows a picker for removing members from a group, driven by the state of
 * RemoveGroupMembersViewModel. Removable members are filtered by a local search keyword and mapped
 * to User rows for the shared picker list. The selected members appear as chips in the search row.
 * Tapping a list row or a chip calls toggleMember, and the top-bar button calls removeSelected.
 * Messages are shown once and then consumed, and once removed turns true the screen leaves through
 * onBack.
 */
package com.telbenex.im.feature.group

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.telbenex.im.domain.model.User
import com.telbenex.im.ui.components.FriendPickerSearchRow
import com.telbenex.im.ui.components.IndexedSelectableUserList
import com.telbenex.im.ui.components.PickerSelectionStyle
import com.telbenex.im.ui.components.TelbenexBackTopBar
import com.telbenex.im.ui.components.WeChatPickerActionButton
import com.telbenex.im.ui.feedback.AppMessages

@Composable
fun RemoveGroupMembersScreen(
    groupId: Long,
    onBack: () -> Unit,
    model: RemoveGroupMembersViewModel = viewModel(factory = RemoveGroupMembersViewModel.Factory(groupId))
) {
    RefreshGroupMemberStatuses(groupId)
    val state by model.state.collectAsState()
    val removableMembers by model.removableMembers.collectAsState()
    val context = LocalContext.current
    var keyword by remember { mutableStateOf("") }
    // The keyword lives only in this composable, so the filter reruns only when the member list or
    // the typed keyword changes.
    val filteredMembers = remember(removableMembers, keyword) {
        removableMembers.filterByKeyword(keyword)
    }
    // Each row keeps the member's id, display name, avatar, status and deleted flag, and leaves
    // the other User fields blank.
    val users = remember(filteredMembers) {
        filteredMembers.map {
            User(it.userId, "", it.displayName(), it.avatar, null, it.userStatus, it.userDeleted)
        }
    }
    // Chips come from the unfiltered member list, so a selected member keeps its chip even when
    // the keyword hides that member's row. A selected id with no matching removable member gets no
    // chip.
    val selectedUsers = remember(removableMembers, state.selectedIds) {
        removableMembers.filter { it.userId in state.selectedIds }.map {
            User(it.userId, "", it.displayName(), it.avatar, userStatus = it.userStatus, userDeleted = it.userDeleted)
        }
    }

    // consumeMessage runs right after the message is shown, so the view model can drop it. This
    // effect reruns only when the message value changes.
    LaunchedEffect(state.message) {
        state.message?.let {
            AppMessages.show(context, it)
            model.consumeMessage()
        }
    }
    // This also runs on first composition, so a removed flag that is already true closes the
    // screen at once.
    LaunchedEffect(state.removed) {
        if (state.removed) onBack()
    }

    // The button is disabled while a removal is running or nothing is selected. Its label adds the
    // count, so three selected members show 移除(3).
    Scaffold(
        topBar = {
            TelbenexBackTopBar(
                title = "移除成员",
                onBack = onBack,
                actions = {
                    val selectedCount = state.selectedIds.size
                    WeChatPickerActionButton(
                        text = if (selectedCount == 0) "移除" else "移除($selectedCount)",
                        enabled = !state.removing && state.selectedIds.isNotEmpty(),
                        loading = state.removing,
                        onClick = model::removeSelected,
                        modifier = Modifier.padding(end = 10.dp),
                        true
                    )
                }
            )
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background)
                .padding(padding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // A chip exists only for a selected id, so tapping one toggles that member off.
            FriendPickerSearchRow(
                keyword = keyword,
                selectedUsers = selectedUsers,
                onKeywordChange = { keyword = it },
                onRemoveUser = model::toggleMember
            )
            // weight(1f) gives the list the height left below the search row. enabled is false
            // while removing, which blocks toggles during a request.
            IndexedSelectableUserList(
                users = users,
                selectedIds = state.selectedIds,
                emptyText = "暂无可移除成员",
                onToggle = model::toggleMember,
                modifier = Modifier.weight(1f),
                selectionStyle = PickerSelectionStyle.Remove,
                enabled = !state.removing
            )
        }
    }
}
