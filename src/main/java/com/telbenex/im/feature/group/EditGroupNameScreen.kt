/*
 * Renders a screen for renaming a group, driven by the state of EditGroupNameViewModel. Text edits
 * go to onNameChange, the top-bar button calls save, and the screen calls onBack once the state
 * reports saved. While saving is true the button is disabled and shown in gray, so repeated taps
 * cannot start a second save.
 */
package com.telbenex.im.feature.group

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.telbenex.im.ui.components.TelbenexBackTopBar
import com.telbenex.im.ui.components.TelbenexDialogInputField
import com.telbenex.im.ui.feedback.MessageEffect

@Composable
fun EditGroupNameScreen(
    groupId: Long,
    onBack: () -> Unit,
    model: EditGroupNameViewModel = viewModel(factory = EditGroupNameViewModel.Factory(groupId))
) {
    val state by model.state.collectAsState()
    // Keyed on saved, so the effect runs again only when that flag changes; onBack fires when
    // saved becomes true, or at first composition if it is already true.
    LaunchedEffect(state.saved) { if (state.saved) onBack() }

    Scaffold(
        topBar = {
            TelbenexBackTopBar(
                title = "修改群聊名称",
                onBack = onBack,
                actions = {
                    TextButton(
                        onClick = model::save,
                        enabled = !state.saving
                    ) {
                        // Label and color both follow saving: gray "保存中" while saving is true,
                        // green "保存" otherwise.
                        Text(
                            if (state.saving) "保存中" else "保存",
                            color = if (state.saving) Color(0xFFBBBBBB) else Color(0xFF07C160),
                            fontSize = 15.sp
                        )
                    }
                }
            )
        }
    ) { padding ->
        Column(
            Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).padding(padding)
        ) {
            Text(
                "修改群聊名称后，将在群内通知其他成员",
                Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
            Column(
                Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.surface)
                    .padding(horizontal = 16.dp, vertical = 12.dp)
            ) {
                // The field displays state.name and sends each edit to the model, so the visible
                // text changes only after the model updates its state.
                TelbenexDialogInputField(
                    value = state.name,
                    onValueChange = model::onNameChange,
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = "请输入新的群名称（最多 25 个字）",
                    singleLine = true,
                )
                // The model's error value is handed to MessageEffect instead of being drawn
                // inline.
                MessageEffect(message = state.error)
            }
        }
    }
}
