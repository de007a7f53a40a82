/*
 * Displays a nickname editor driven by the view model's state flow. Typed text goes back through
 * onNicknameChange, the top-bar button calls save, and the screen leaves through onBack once state
 * reports saved. Any error held in state is passed to MessageEffect.
 */
package com.telbenex.im.feature.profile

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
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.telbenex.im.ui.components.TelbenexBackTopBar
import com.telbenex.im.ui.components.TelbenexDialogInputField
import com.telbenex.im.ui.feedback.MessageEffect

@Composable
fun EditNicknameScreen(
    onBack: () -> Unit,
    model: EditNicknameViewModel = viewModel(),
) {
    val state by model.state.collectAsState()
    // The effect is keyed on saved, so it restarts only when that flag changes. onBack then runs
    // once when saved becomes true, not on every recomposition.
    LaunchedEffect(state.saved) {
        if (state.saved) onBack()
    }
    Scaffold(
        topBar = {
            TelbenexBackTopBar("修改昵称", onBack) {
                // The button is disabled while a save is in progress or the nickname is blank,
                // such as "  ". This blocks repeated or empty saves.
                TextButton(
                    onClick = model::save,
                    enabled = !state.saving && state.nickname.isNotBlank(),
                ) {
                    Text(if (state.saving) "保存中…" else "保存")
                }
            }
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background)
                .padding(padding)
                .padding(16.dp),
        ) {
            TelbenexDialogInputField(
                value = state.nickname,
                onValueChange = model::onNicknameChange,
                label = "昵称",
                modifier = Modifier.fillMaxWidth(),
            )
            MessageEffect(state.error)
        }
    }
}
