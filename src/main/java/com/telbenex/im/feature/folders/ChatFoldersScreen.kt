/*
 * Lists the user's chat folders and swaps the whole screen for a folder editor while one is being
 * created or edited. Folder, candidate, friend, busy and error state are collected from
 * ChatFoldersViewModel, while two remembered values track the folder under edit and whether the
 * editor is open. The editor's save and delete callbacks call the model and close the editor only
 * from their completion lambdas.
 */
package com.telbenex.im.feature.folders

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import com.telbenex.im.core.di.AppContainer
import com.telbenex.im.domain.model.ChatFolder
import com.telbenex.im.domain.model.User
import com.telbenex.im.ui.components.TelbenexBackTopBar
import com.telbenex.im.ui.feedback.MessageEffect

@Composable
fun ChatFoldersScreen(onBack: () -> Unit, model: ChatFoldersViewModel = viewModel()) {
    val folders = model.folders.collectAsState()
    val candidates = model.candidates.collectAsState()
    val friends = model.friends.collectAsState()
    val busy = model.busy.collectAsState()
    val error = model.error.collectAsState()
    // Null means the editor creates a new folder, because this value is passed unchanged to
    // model.save.
    val editing = remember { mutableStateOf<ChatFolder?>(null) }
    val showEditor = remember { mutableStateOf(false) }
    if (showEditor.value) {
        FolderEditorScreen(
            editing.value,
            candidates.value,
            AppContainer.sessionManager.uid,
            busy.value,
            error.value,
            { showEditor.value = false },
            // Re-pick the edited folder from the current list and clear the error
            { folders.value.firstOrNull { it.id == editing.value?.id }?.let { editing.value = it; model.error.value = null } },
            { name, ids -> model.save(editing.value, name, ids) { showEditor.value = false } },
            { editing.value?.let { folder -> model.delete(folder) { showEditor.value = false; editing.value = null } } },
            friends.value.map(User::userId).toSet(),
        )
        // Returning early keeps the Scaffold and list out of composition while the editor is open.
        return
    }
    // The top-bar action is disabled while busy or once 20 folders exist, so 19 folders leaves it
    // enabled and 20 disables it.
    Scaffold(topBar = {
        TelbenexBackTopBar("聊天文件夹", onBack, actions = {
            TextButton({ editing.value = null; model.error.value = null; showEditor.value = true }, enabled = !busy.value && folders.value.size < 20) { Text("新建") }
        })
    }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // Clears the model error once it has been shown, so it is not shown again.
            MessageEffect(error.value, { model.error.value = null })
            // While busy with no folders, the list is shown instead of the empty placeholder.
            if (folders.value.isEmpty() && !busy.value) Box(Modifier.fillMaxSize(), Alignment.Center) {
                Text("暂无文件夹", color = MaterialTheme.colorScheme.onSurfaceVariant)
            } else FolderOrderList(folders.value, busy.value, { editing.value = it; model.error.value = null; showEditor.value = true }, model::reorder, Modifier.weight(1f))
        }
    }
}
