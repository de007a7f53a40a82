package com.telbenex.im.feature.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.telbenex.im.domain.model.User
import com.telbenex.im.ui.components.EmptyState
import com.telbenex.im.ui.components.TelbenexBackTopBar
import com.telbenex.im.ui.feedback.AppMessages

@Composable
fun BlackListScreen(
    onBack: () -> Unit,
    model: BlackListViewModel = viewModel(),
) {
    val uiState by model.state.collectAsState()
    val context = LocalContext.current
    // Held with remember, not rememberSaveable, so a pending confirmation is lost when the screen
    // is recreated.
    var pendingUnblock by remember { mutableStateOf<User?>(null) }

    // Keyed on the message so each new one is shown once; consuming it resets the key, so the same
    // text can trigger again later.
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
            // Loading is checked first, so an empty list shows the empty state only after loading
            // ends.
            when {
                uiState.loading -> BlackListLoadingState()
                uiState.users.isEmpty() -> EmptyState(
                    title = "暂无黑名单联系人",
                    modifier = Modifier.fillMaxSize(),
                )
                else -> Column(modifier = Modifier.fillMaxSize()) {
                    BlackListHeader(count = uiState.users.size)
                    LazyColumn(modifier = Modifier.fillMaxSize()) {
                        item { BlackListTipCard() }
                        // Rows are keyed by userId so they keep their state when others are
                        // removed; Compose rejects duplicate keys, so userIds must be unique.
                        items(uiState.users, key = { it.userId }) { user ->
                            BlackListUserRow(
                                user = user,
                                isWorking = uiState.workingUserId == user.userId,
                                onUnblock = { pendingUnblock = user },
                            )
                        }
                        item {
                            Spacer(modifier = Modifier.height(88.dp))
                        }
                    }
                }
            }
        }
    }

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
