/*
 * Shows a group's members as a searchable, indexed list. Members are collected from the view
 * model's state, sorted, and narrowed by the search keyword. The result feeds an indexed list
 * whose rows pass the tapped member's user id to the caller.
 */
package com.telbenex.im.feature.group

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.telbenex.im.ui.components.IndexedContactList
import com.telbenex.im.ui.components.TelbenexBackTopBar
import com.telbenex.im.ui.components.TelbenexSearchField

/**
 * The default view model is built by a factory keyed on groupId, so the model is tied to this one
 * group.
 */
@Composable
fun GroupMemberListScreen(
    groupId: Long,
    onBack: () -> Unit,
    onOpenMember: (Long) -> Unit,
    model: GroupDetailViewModel = viewModel(factory = GroupDetailViewModel.Factory(groupId)),
) {
    RefreshGroupMemberStatuses(groupId)
    val members by model.members.collectAsState()
    var keyword by remember { mutableStateOf("") }
    // Keyed on members and keyword, so sorting and filtering rerun only when either changes, not
    // on every recomposition.
    val filtered = remember(members, keyword) {
        // Trimming lets "  bob " match "bob"; a keyword of only spaces shows the whole sorted
        // list.
        val query = keyword.trim()
        val sorted = sortedGroupMembers(members)
        // Match by display name (case-insensitive) or by user id
        if (query.isBlank()) {
            sorted
        } else {
            // User ids match as substrings of their decimal form, e.g. query "12" matches user
            // 3124.
            sorted.filter { member ->
                member.displayName().contains(query, ignoreCase = true) ||
                    member.userId.toString().contains(query)
            }
        }
    }

    // The title counts all members, not the filtered ones, so it stays fixed while searching.
    Scaffold(
        topBar = { TelbenexBackTopBar(title = "群成员（${members.size}）", onBack = onBack) },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            TelbenexSearchField(
                value = keyword,
                onValueChange = { keyword = it },
                modifier = Modifier
                    .background(MaterialTheme.colorScheme.surface)
                    .padding(horizontal = 10.dp, vertical = 5.dp),
                placeholder = "搜索",
            )
            // Rows are indexed by display name; the empty text tells an empty group apart from a
            // search with no hits.
            IndexedContactList(
                items = filtered,
                nameSelector = { it.displayName() },
                modifier = Modifier.fillMaxSize(),
                emptyText = if (keyword.isBlank()) "暂无群成员" else "未找到相关成员",
            ) { member, _ ->
                GroupMemberRow(
                    member = member,
                    onClick = { onOpenMember(member.userId) },
                )
            }
        }
    }
}
