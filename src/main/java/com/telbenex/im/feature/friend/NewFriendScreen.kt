package com.telbenex.im.feature.friend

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
            // Placed above the branch so the message is handled in every state, including loading
            // and empty.
            MessageEffect(uiState.message)
            // Loading is checked before emptiness, so an empty list fetched mid-load shows the
            // loading state rather than the empty message.
            when {
                uiState.loading -> NewFriendLoadingState(Modifier.fillMaxSize())
                uiState.requests.isEmpty() -> EmptyState("暂无好友请求", Modifier.fillMaxSize())
                else -> LazyColumn(modifier = Modifier.fillMaxSize()) {
                    // Leading spacing before the request list
                    item { Spacer(Modifier.height(8.dp)) }
                    // Rows are keyed by request id so a row keeps its place and state when others
                    // are accepted or removed; ids must be unique in the list, since duplicate
                    // keys make LazyColumn throw.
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
