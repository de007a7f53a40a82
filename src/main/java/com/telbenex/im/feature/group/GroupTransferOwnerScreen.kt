/*
 * Lets the current user pick a group member and confirm handing group ownership to them. Member
 * and operation state come from the view model's flows, and the list shows every member except the
 * current user and members whose role is 2, each with a transfer button. Pressing a row's button
 * only records a pending target. The transfer itself starts from the confirmation dialog through
 * transferTo, which is handed onTransferred. Messages in state are shown as app feedback and then
 * passed to consumeMessage.
 */
package com.telbenex.im.feature.group

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.telbenex.im.core.di.AppContainer
import com.telbenex.im.domain.model.GroupMember
import com.telbenex.im.ui.components.IndexedContactList
import com.telbenex.im.ui.components.TelbenexAlertDialog
import com.telbenex.im.ui.components.TelbenexBackTopBar
import com.telbenex.im.ui.feedback.AppMessages

/**
 * The default view model comes from a factory built with groupId, so each group gets its own
 * instance.
 */
@Composable
fun GroupTransferOwnerScreen(
    groupId: Long,
    onBack: () -> Unit,
    onTransferred: () -> Unit,
    viewModel: GroupTransferOwnerViewModel = viewModel(factory = GroupTransferOwnerViewModel.Factory(groupId))
) {
    RefreshGroupMemberStatuses(groupId)
    val state by viewModel.state.collectAsState()
    val members by viewModel.members.collectAsState()
    val me = AppContainer.sessionManager.uid
    // Recomputed on every recomposition. For example, members holding the current user, one role-2
    // member and two others yield two candidates.
    val candidates = members.filter { it.userId != me && it.role != 2 }
    // Keyed on groupId, so switching to another group resets the pending selection to null.
    var pendingTarget by remember(groupId) { mutableStateOf<GroupMember?>(null) }
    val context = LocalContext.current

    // Restarts whenever state.message changes. A null message ends the effect without showing
    // anything.
    LaunchedEffect(state.message) {
        val msg = state.message ?: return@LaunchedEffect
        AppMessages.show(context, msg)
        viewModel.consumeMessage()
    }

    Scaffold(
        topBar = { TelbenexBackTopBar("转让群主", onBack) },
        containerColor = MaterialTheme.colorScheme.background
    ) { padding ->
        IndexedContactList(
            items = candidates,
            nameSelector = { it.displayName() },
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background)
                .padding(padding),
            emptyText = "暂无可转让成员",
            header = { Text("请选择新群主") }
        ) { m, _ ->
            GroupManagementMemberRow(
                member = m,
                trailing = {
                    TextButton(
                        onClick = { pendingTarget = m },
                        enabled = !state.operating,
                    ) { Text("转让") }
                },
            )
        }
    }

    // The confirmation dialog exists only while a target is pending.
    pendingTarget?.let { target ->
        val member = candidates.firstOrNull { it.userId == target.userId }
        // The target is looked up again in the current candidates because the list can change
        // after the pick. If the target is gone, the label falls back to the stored member and the
        // confirm button stays disabled.
        val label = if (member != null) member.displayName() else target.displayName()
        // Dismissal and cancel are ignored while a transfer is running, so the dialog stays up
        // until the operation ends.
        TelbenexAlertDialog(
            onDismissRequest = { if (!state.operating) pendingTarget = null },
            containerColor = MaterialTheme.colorScheme.surface,
            shape = RoundedCornerShape(20.dp),
            titleContentColor = MaterialTheme.colorScheme.onSurface,
            textContentColor = MaterialTheme.colorScheme.onSurfaceVariant,
            title = { Text("转让群主") },
            text = { Text("确定将群主转让给“" + label + "”吗？\n转让后，对方将获得群主权限，你将失去群主权限。") },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (member != null) viewModel.transferTo(member.userId, onTransferred)
                    },
                    enabled = !state.operating && member != null,
                ) {
                    // The confirm label switches to the in-progress text while state.operating is
                    // true.
                    Text(
                        if (state.operating) "转让中…"
                        else "确认转让",
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { pendingTarget = null },
                    enabled = !state.operating,
                ) { Text("取消") }
            }
        )
    }
}
