/*
 * Lets the user pick friends to invite into a group and submits the invitation through
 * InviteGroupMembersViewModel. The view model owns the selected ids, the inviting flag, pending
 * messages and the invited flag, while the screen keeps only the search keyword locally.
 * Candidates are friends minus current members, filtered by the keyword. Both the list rows and
 * the chips in the search row call the same toggleMember, so selection stays in one place. A
 * message is shown and then handed back to consumeMessage, and a successful invite triggers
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
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.compose.runtime.collectAsState
import com.telbenex.im.ui.components.filterUsersByKeyword
import com.telbenex.im.ui.components.TelbenexBackTopBar
import com.telbenex.im.ui.components.FriendPickerSearchRow
import com.telbenex.im.ui.components.IndexedSelectableUserList
import com.telbenex.im.ui.components.WeChatPickerActionButton
import com.telbenex.im.ui.feedback.AppMessages

@Composable
fun InviteGroupMembersScreen(
    groupId: Long,
    onBack: () -> Unit,
    model: InviteGroupMembersViewModel = viewModel(factory = InviteGroupMembersViewModel.Factory(groupId)),
) {
    RefreshGroupMemberStatuses(groupId)

    val screenState by model.state.collectAsState()
    val friends by model.friends.collectAsState()
    val members by model.members.collectAsState()
    val context = LocalContext.current
    var keyword by remember { mutableStateOf("") }
    // A new set is built on every recomposition, but remember compares keys by equality, so
    // candidates are recomputed only when member ids actually change.
    val memberIds = members.map { it.userId }.toSet()
    // Friends who are not yet group members, narrowed by the search keyword
    val candidates = remember(friends, memberIds, keyword) {
        friends
            .filterNot { it.userId in memberIds }
            .filterUsersByKeyword(keyword)
    }
    // Selected ids are mapped back through friends, so an id that is no longer a friend has no
    // chip even though it still counts toward the button total.
    val selectedUsers = remember(friends, screenState.selectedIds) {
        friends.filter { it.userId in screenState.selectedIds }
    }

    // Keyed on the message value, so each distinct message is shown once before consumeMessage is
    // called.
    LaunchedEffect(screenState.message) {
        val message = screenState.message ?: return@LaunchedEffect
        AppMessages.show(context, message)
        model.consumeMessage()
    }

    // Runs whenever invited changes and leaves the screen only once it turns true.
    LaunchedEffect(screenState.invited) {
        if (screenState.invited) {
            onBack()
        }
    }

    // The top bar button is disabled while nothing is selected, shows the count once there is a
    // selection (three picks read "完成(3)"), and shows loading while inviting.
    Scaffold(
        topBar = {
            TelbenexBackTopBar(
                title = "邀请成员",
                onBack = onBack,
                actions = {
                    WeChatPickerActionButton(
                        text = if (screenState.selectedIds.isEmpty()) "完成" else "完成(${screenState.selectedIds.size})",
                        enabled = screenState.selectedIds.isNotEmpty(),
                        loading = screenState.inviting,
                        onClick = model::invite,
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
                .background(MaterialTheme.colorScheme.background)
                .padding(padding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Removing a chip calls toggleMember, which deselects that user just as tapping the
            // row would.
            FriendPickerSearchRow(
                keyword = keyword,
                onKeywordChange = { keyword = it },
                selectedUsers = selectedUsers,
                onRemoveUser = model::toggleMember,
            )
            // Rows are disabled while inviting, so the selection cannot change during the request.
            IndexedSelectableUserList(
                users = candidates,
                selectedIds = screenState.selectedIds,
                emptyText = "暂无可邀请好友",
                onToggle = model::toggleMember,
                modifier = Modifier.weight(1f),
                enabled = !screenState.inviting,
            )
        }
    }
}
