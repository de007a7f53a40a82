/*
 * Shows the user's blocked contacts and lets them remove one after a confirmation dialog. The
 * screen collects the view model's state and renders exactly one of three views: a spinner while
 * loading, an empty state, or a count header above a scrolling list. Tapping a row's button only
 * records that user as pending; the dialog's confirm clears the pending user and then asks the
 * view model to unblock by user id. Each one-off message in the state is shown once and then
 * handed back through consumeMessage.
 */
package com.telbenex.im.feature.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.telbenex.im.domain.model.User
import com.telbenex.im.ui.components.EmptyState
import com.telbenex.im.ui.components.TelbenexAvatar
import com.telbenex.im.ui.components.TelbenexBackTopBar
import com.telbenex.im.ui.components.TelbenexConfirmDialog
import com.telbenex.im.ui.feedback.AppMessages

@Composable
fun BlackListScreen(
    onBack: () -> Unit,
    model: BlackListViewModel = viewModel(),
) {
    val uiState by model.state.collectAsState()
    val context = LocalContext.current
    // Holds the user waiting for confirmation. This is local UI state, so it is not kept in the
    // view model.
    var pendingUnblock by remember { mutableStateOf<User?>(null) }

    // Keyed on the message, so the effect re-runs whenever the message value changes. A null
    // message does nothing, and each non-null one is shown and then consumed.
    LaunchedEffect(uiState.message) {
        val current = uiState.message
        if (current != null) {
            AppMessages.show(context, current)
            model.consumeMessage()
        }
    }

    Scaffold(
        topBar = {
            TelbenexBackTopBar("黑名单", onBack)
        },
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background)
                .padding(padding),
        ) {
            when {
                // The loading check comes first, so an empty list that arrives while loading shows
                // the spinner rather than the empty state.
                uiState.loading -> BlackListLoadingState()
                uiState.users.isEmpty() -> EmptyState(
                    title = "暂无黑名单联系人",
                    modifier = Modifier.fillMaxSize(),
                )
                else -> Column(modifier = Modifier.fillMaxSize()) {
                    BlackListHeader(count = uiState.users.size)
                    LazyColumn(modifier = Modifier.fillMaxSize()) {
                        item { BlackListTipCard() }
                        // Keying rows by userId keeps each row tied to its user when another user
                        // is removed. LazyColumn rejects duplicate keys, so the list must not hold
                        // the same userId twice.
                        items(uiState.users, key = { it.userId }) { user ->
                            BlackListUserRow(
                                user = user,
                                isWorking = uiState.workingUserId == user.userId,
                                onUnblock = { pendingUnblock = user },
                            )
                        }
                        // Adds 88 dp of empty scroll space after the last row.
                        item {
                            Spacer(modifier = Modifier.height(88.dp))
                        }
                    }
                }
            }
        }
    }

    // The dialog is drawn outside the Scaffold and only while a user is pending. The user is
    // captured here, so confirm still unblocks that same user after the state is cleared.
    pendingUnblock?.let { user ->
        UnblockConfirmDialog(
            user = user,
            onConfirm = {
                pendingUnblock = null
                model.unblock(user.userId)
            },
            onDismiss = { pendingUnblock = null },
        )
    }
}

@Composable
private fun BlackListLoadingState() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
}

@Composable
private fun BlackListHeader(count: Int) {
    Text(
        "共 $count 位联系人",
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

@Composable
private fun BlackListTipCard() {
    Text(
        "黑名单中的联系人无法给你发消息，移出后恢复正常。",
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(8.dp))
            .padding(12.dp),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/**
 * Picks the first usable name: a non-blank remark, otherwise the nickname, otherwise the username
 * if the nickname is blank. For example, remark "  ", nickname "" and username "amy" give "amy". A
 * blank username is returned as it is.
 */
private fun User.blackListName(): String =
    remark?.takeIf { it.isNotBlank() } ?: nickname.ifBlank { username }

@Composable
private fun BlackListUserRow(user: User, isWorking: Boolean, onUnblock: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surface)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The avatar gets the same resolved name as the text beside it.
        TelbenexAvatar(avatarUrl = user.avatar, title = user.blackListName(), modifier = Modifier.size(42.dp))
        Spacer(Modifier.width(12.dp))
        // Weight 1f lets the name take the remaining width, and one line keeps every row the same
        // height.
        Text(user.blackListName(), modifier = Modifier.weight(1f), maxLines = 1)
        // One unblock at a time: the row being worked on shows progress instead of its button.
        if (isWorking) {
            CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
        } else {
            OutlinedButton(onClick = onUnblock) { Text("移出") }
        }
    }
}

@Composable
private fun UnblockConfirmDialog(user: User, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    // The same resolved name appears in the confirmation text, so the user sees the name they
    // tapped.
    TelbenexConfirmDialog(
        title = "移出黑名单",
        message = "确定将 ${user.blackListName()} 移出黑名单？移出后对方可以给你发消息。",
        onDismiss = onDismiss,
        onConfirm = onConfirm,
    )
}
