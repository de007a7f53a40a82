/*
 * Shows the incoming friend requests by collecting NewFriendViewModel's state flow and choosing a
 * loading spinner, an empty message or a lazy list of request rows. Each row sends accept and
 * reject taps straight back to the view model. The view model's workingRequestIds set decides
 * which rows show a small progress indicator in place of their buttons. Since loading is checked
 * first, an empty request list still shows the spinner while loading is true.
 */
package com.telbenex.im.feature.friend

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.foundation.layout.Box
import com.telbenex.im.domain.model.FriendRequest
import com.telbenex.im.ui.components.AccountStatusTag
import com.telbenex.im.ui.components.TelbenexAvatar
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.telbenex.im.ui.components.EmptyState
import com.telbenex.im.ui.components.TelbenexBackTopBar
import com.telbenex.im.ui.feedback.MessageEffect

@Composable
fun NewFriendScreen(
    onBack: () -> Unit,
    model: NewFriendViewModel = viewModel(),
) {
    // Delegating with by reads the latest emitted state, and each new emission recomposes the
    // screen with it.
    val uiState by model.state.collectAsState()
    Scaffold(
        topBar = { TelbenexBackTopBar("新的朋友", onBack) },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background)
                .padding(padding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Sits above the when, so uiState.message is passed on every recomposition whichever
            // branch is shown.
            MessageEffect(uiState.message)
            // Branch order matters: loading wins over an empty list, and only a non-loading,
            // non-empty state builds the list.
            when {
                uiState.loading -> NewFriendLoadingState(Modifier.fillMaxSize())
                uiState.requests.isEmpty() -> EmptyState("暂无好友请求", Modifier.fillMaxSize())
                else -> LazyColumn(modifier = Modifier.fillMaxSize()) {
                    // Leading spacing before the request list
                    item { Spacer(Modifier.height(8.dp)) }
                    // Keying by id keeps each row tied to its request when the list changes; ids
                    // must be unique, as LazyColumn rejects duplicate keys.
                    items(uiState.requests, key = { it.id }) { request ->
                        NewFriendRequestRow(
                            request = request,
                            isWorking = request.id in uiState.workingRequestIds,
                            onAccept = { model.accept(request) },
                            onReject = { model.reject(request) },
                        )
                    }
                    // Trailing spacing after the request list
                    item { Spacer(Modifier.height(8.dp)) }
                }
            }
        }
    }
}

@Composable
private fun NewFriendLoadingState(modifier: Modifier = Modifier) {
    Box(modifier, contentAlignment = Alignment.Center) { CircularProgressIndicator() }
}

/** One request: pending ones offer accept / reject, handled ones show their outcome. */
@Composable
private fun NewFriendRequestRow(
    request: FriendRequest,
    isWorking: Boolean,
    onAccept: () -> Unit,
    onReject: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TelbenexAvatar(request.avatar, Modifier.size(44.dp), title = request.nickname)
        // The weight takes all width left after the avatar and the trailing controls, so long
        // nicknames and content shrink instead of pushing the buttons off the row.
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(request.nickname, style = MaterialTheme.typography.titleSmall, maxLines = 1)
                AccountStatusTag(request.accountStatusLabel)
            }
            Text(request.content, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 2)
        }
        when {
            // Checked before status, so a request already being processed hides its buttons and a
            // second tap cannot reach the view model for that row.
            isWorking -> CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
            // Only status 0 offers reject and accept; in the else branch status 1 shows the added
            // label and every other value, for example 2, shows the rejected label.
            request.status == 0 -> {
                TextButton(onClick = onReject) { Text("拒绝") }
                Button(onClick = onAccept) { Text("接受") }
            }
            else -> Text(if (request.status == 1) "已添加" else "已拒绝", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
    }
}
