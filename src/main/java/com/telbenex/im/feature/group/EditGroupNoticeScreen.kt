/*
 * Renders a screen that shows and edits a group's notice, driven by the state flow of
 * EditGroupNoticeViewModel. collectAsState recomposes the screen on each new state. When
 * state.editable is true, edits go to onNoticeChange and the top-bar action calls save; otherwise
 * the notice is shown as read-only text. Once state.saved turns true, the screen calls onBack.
 */
package com.telbenex.im.feature.group

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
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

/**
 * groupId is only used to build the default view model's factory, so a caller passing its own
 * model must scope it to the same group.
 */
@Composable
fun EditGroupNoticeScreen(
    groupId: Long,
    onBack: () -> Unit,
    model: EditGroupNoticeViewModel = viewModel(factory = EditGroupNoticeViewModel.Factory(groupId)),
) {
    val state by model.state.collectAsState()
    // Keyed on saved, so the effect runs again only when that flag changes; onBack fires on the
    // false-to-true change, or right away if the first state already has saved set.
    LaunchedEffect(state.saved) { if (state.saved) onBack() }

    Scaffold(
        topBar = {
            TelbenexBackTopBar(
                title = "群公告",
                onBack = onBack,
                actions = {
                    if (state.editable) {
                        // The button is disabled while state.saving is true, so taps during a save
                        // are ignored; its label and colour switch on the same flag.
                        TextButton(onClick = model::save, enabled = !state.saving) {
                            Text(
                                text = if (state.saving) "保存中" else "保存",
                                color = Color(if (state.saving) 0xFFBBBBBB else 0xFF07C160),
                                fontSize = 15.sp,
                            )
                        }
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background)
                .padding(padding)
                .verticalScroll(rememberScrollState()),
        ) {
            // The top padding is applied before the surface background, so a 12dp strip of the
            // page background shows above the notice card.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 12.dp)
                    .background(MaterialTheme.colorScheme.surface)
                    .padding(horizontal = 16.dp, vertical = 14.dp),
            ) {
                // The same editable flag gates both the save action and this input, so read-only
                // users get neither.
                if (state.editable) {
                    TelbenexDialogInputField(
                        value = state.notice,
                        onValueChange = model::onNoticeChange,
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = "请输入群公告",
                        singleLine = false,
                        minLines = 6,
                        maxLines = 12,
                    )
                } else {
                    // ifBlank treats empty and whitespace-only notices alike, and the colour below
                    // uses the matching isBlank test, so the placeholder always gets the variant
                    // colour.
                    Text(
                        text = state.notice.ifBlank { "暂无群公告" },
                        modifier = Modifier.fillMaxWidth(),
                        color = if (state.notice.isBlank()) {
                            MaterialTheme.colorScheme.onSurfaceVariant
                        } else {
                            MaterialTheme.colorScheme.onSurface
                        },
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // state.error is handed to MessageEffect on every recomposition, inside the card,
                // for both editable and read-only modes.
                MessageEffect(message = state.error)
            }
        }
    }
}
