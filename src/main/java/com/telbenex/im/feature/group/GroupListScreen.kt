/*
 * Shows the user's groups as an indexed, clickable list, with an empty placeholder when there are
 * none. The screen reads the view model's group and message flows, asks for a refresh each time it
 * resumes, and hands create and open actions back to the caller.
 */
package com.telbenex.im.feature.group

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import com.telbenex.im.ui.components.EmptyState
import com.telbenex.im.ui.components.IndexedContactList
import com.telbenex.im.ui.components.TelbenexBackTopBar
import com.telbenex.im.ui.components.TelbenexListRow
import com.telbenex.im.ui.feedback.MessageEffect

@Composable fun GroupListScreen(onBack: () -> Unit, onCreateGroup: () -> Unit, onOpenGroup: (Long, String) -> Unit, model: GroupListViewModel = viewModel()) {
    val groups by model.groups.collectAsState()
    // Runs on every resume, including the first, so the first display triggers this refresh as
    // well as the one from the view model's init.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { model.refresh() }
    val message by model.message.collectAsState()
    // Pairing the message with consumeMessage lets the text be cleared once shown, since
    // consumeMessage resets it to null.
    MessageEffect(message, model::consumeMessage)
    // A blank group name gets one fallback for indexing and the row title, and a separate fallback
    // for the name passed to onOpenGroup.
    Scaffold(topBar = { TelbenexBackTopBar("群聊", onBack) { IconButton(onClick = onCreateGroup, modifier = Modifier.size(40.dp)) { Icon(Icons.Filled.Add, contentDescription = "创建群聊", modifier = Modifier.size(26.dp)) } } }) { padding ->
        if (groups.isEmpty()) EmptyState("暂无群聊", Modifier.fillMaxSize().padding(padding)) else IndexedContactList(groups, { it.name.ifBlank { "未命名群聊" } }, modifier = Modifier.fillMaxSize(), contentPadding = padding) { group, name ->
            TelbenexListRow(avatar = group.avatar, title = name, subtitle = "${group.memberCount} 位成员", modifier = Modifier.clickable { onOpenGroup(group.groupId, group.name.ifBlank { "群聊" }) })
        }
    }
}
