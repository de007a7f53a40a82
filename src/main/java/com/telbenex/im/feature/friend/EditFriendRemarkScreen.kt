package com.telbenex.im.feature.friend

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

/** 设置好友备注：保存成功后返回。 */
@Composable
fun EditFriendRemarkScreen(
    friendId: Long,
    onBack: () -> Unit,
    model: EditFriendRemarkViewModel = viewModel(
        key = "remark:$friendId",
        factory = EditFriendRemarkViewModel.Factory(friendId),
    ),
) {
    val state by model.state.collectAsState()
    LaunchedEffect(state.saved) {
        if (state.saved) onBack()
    }
    Scaffold(
        topBar = {
            TelbenexBackTopBar("设置备注", onBack) {
                TextButton(onClick = model::save, enabled = !state.saving) {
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
                value = state.remark,
                onValueChange = model::onRemarkChange,
                label = "备注",
                modifier = Modifier.fillMaxWidth(),
            )
            MessageEffect(state.error)
        }
    }
}
