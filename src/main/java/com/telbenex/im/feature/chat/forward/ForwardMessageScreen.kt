/*
 * Shows the screen for forwarding one or more messages to recent chats, friends or groups, with
 * its state held in a ForwardMessageViewModel built from the given message ids. The view model
 * exposes one state flow plus three target lists, and the screen picks which list to show from the
 * selected tab. Taps either forward straight away or toggle a checkbox, depending on
 * multiSelectMode, and the bottom send bar appears only in that mode. One-shot effects turn the
 * error and forwarded flags into toasts, and a successful forward also calls onForwarded.
 */
package com.telbenex.im.feature.chat.forward

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.telbenex.im.core.di.AppContainer
import com.telbenex.im.ui.components.EmptyState
import com.telbenex.im.ui.components.TelbenexBackTopBar
import com.telbenex.im.ui.components.TelbenexSearchField
import com.telbenex.im.ui.feedback.AppMessages
import androidx.compose.runtime.LaunchedEffect

@Composable
fun ForwardMessageScreen(
    msgIds: List<String>,
    onBack: () -> Unit,
    onForwarded: () -> Unit,
) {
    val context = LocalContext.current
    // viewModel() with no key reuses the same instance for this store owner, so the factory and
    // its msgIds are used only when the instance is first created.
    val viewModel: ForwardMessageViewModel = viewModel(
        factory = ForwardMessageViewModel.Factory(msgIds = msgIds),
    )
    val state by viewModel.state.collectAsState()
    val accountRisk by AppContainer.accountRisk.state.collectAsState()
    // Sending is blocked only when the risk state belongs to the signed-in uid. For example, a
    // restricted state still held for a different ownerId leaves forwarding enabled.
    val riskRestricted = accountRisk.ownerId == AppContainer.sessionManager.uid && accountRisk.restricted
    val recentTargets by viewModel.recentTargets.collectAsState()
    val friendTargets by viewModel.friendTargets.collectAsState()
    val groupTargets by viewModel.groupTargets.collectAsState()
    // All three lists are collected on every recomposition, so their sizes can feed the tab row
    // counts even when only one list is shown.
    val targets = when (state.selectedTab) {
        ForwardTargetTab.Recent -> recentTargets
        ForwardTargetTab.Friends -> friendTargets
        ForwardTargetTab.Groups -> groupTargets
    }
    // In multi-select mode the title counts the source messages, not the chosen targets. For
    // example, three sources give a title with 3.
    val title = if (state.multiSelectMode) "转发 ${state.sources.size} 条消息" else "转发给"

    // Keyed on the error value, so the toast runs once for each new value. clearError is then
    // called so the same error is not kept in state.
    LaunchedEffect(state.error) {
        state.error?.let { error ->
            AppMessages.toast(context, error, Toast.LENGTH_SHORT).show()
            viewModel.clearError()
        }
    }
    // The effect reruns whenever forwarded changes, but it acts only when it becomes true, then
    // shows a toast and hands control back through onForwarded.
    LaunchedEffect(state.forwarded) {
        if (state.forwarded) {
            AppMessages.toast(context, "已转发", Toast.LENGTH_SHORT).show()
            onForwarded()
        }
    }

    Scaffold(
        topBar = {
            TelbenexBackTopBar(
                title = title,
                onBack = onBack,
            )
        },
        bottomBar = {
            if (state.multiSelectMode) {
                // The send button is disabled for restricted accounts, in addition to whatever
                // selectedCount and sending do inside the bar.
                ForwardSelectionBottomBar(
                    selectedCount = state.selectedTargetKeys.size,
                    sending = state.forwarding,
                    onSend = viewModel::forwardSelected,
                    disabled = riskRestricted,
                )
            }
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background)
                .padding(innerPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            TelbenexSearchField(
                value = state.keyword,
                onValueChange = viewModel::onKeywordChange,
                placeholder = "搜索${state.selectedTab.label}",
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            )
            ForwardTargetTabRow(
                selectedTab = state.selectedTab,
                recentCount = recentTargets.size,
                friendCount = friendTargets.size,
                groupCount = groupTargets.size,
                onTabSelected = viewModel::selectTab,
            )
            if (state.forwarding) {
                LinearProgressIndicator(Modifier.fillMaxWidth())
            }
            when {
                // A missing source takes priority over every other case, so no targets are offered
                // when there is nothing to forward.
                state.sources.isEmpty() -> {
                    EmptyState(
                        title = "原消息不存在",
                        modifier = Modifier.fillMaxSize(),
                    )
                }
                // This shows only when all three lists are empty. If just the current tab is
                // empty, the list below shows its own emptyText instead.
                recentTargets.isEmpty() && friendTargets.isEmpty() && groupTargets.isEmpty() -> {
                    EmptyState(
                        title = "暂无可转发目标",
                        modifier = Modifier.fillMaxSize(),
                    )
                }
                else -> {
                    // Rows are disabled while a forward is running or the account is restricted.
                    // The friends tab alone gets an indexed list.
                    ForwardTargetList(
                        targets = targets,
                        selectedKeys = state.selectedTargetKeys,
                        showCheckbox = state.multiSelectMode,
                        enabled = !state.forwarding && !riskRestricted,
                        emptyText = if (state.keyword.isBlank()) {
                            "暂无${state.selectedTab.label}"
                        } else {
                            "未找到匹配的${state.selectedTab.label}"
                        },
                        onTargetClick = { target ->
                            if (state.multiSelectMode) viewModel.toggleTarget(target) else viewModel.forwardTo(target)
                        },
                        modifier = Modifier.fillMaxSize(),
                        indexed = state.selectedTab == ForwardTargetTab.Friends,
                    )
                }
            }
        }
    }
}
