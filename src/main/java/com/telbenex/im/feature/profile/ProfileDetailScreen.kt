package com.telbenex.im.feature.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.telbenex.im.ui.components.TelbenexAvatar
import com.telbenex.im.ui.components.TelbenexBackTopBar
import com.telbenex.im.ui.components.TelbenexMenuRow

/** The personal-info page: avatar and nickname open their editors; ID and phone are read-only. */
@Composable
fun ProfileDetailScreen(
    onBack: () -> Unit,
    onChangeAvatar: () -> Unit,
    onEditNickname: () -> Unit,
    viewModel: ProfileViewModel = viewModel(),
) {
    val state by viewModel.state.collectAsState()
    Scaffold(topBar = { TelbenexBackTopBar("个人资料", onBack) }) { padding ->
        Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).padding(padding)) {
            Spacer(Modifier.height(10.dp))
            TelbenexMenuRow(
                "头像",
                trailing = {
                    TelbenexAvatar(avatarUrl = state.avatar, title = state.nickname.ifBlank { state.username }, modifier = Modifier.size(52.dp))
                },
                onClick = onChangeAvatar,
            )
            TelbenexMenuRow("昵称", trailing = { ProfileValue(state.nickname.ifBlank { "未设置" }) }, onClick = onEditNickname)
            TelbenexMenuRow("ID", trailing = { ProfileValue(state.username.ifBlank { state.uid.toString() }) }, showArrow = false, onClick = {})
            if (state.phone.isNotBlank()) {
                TelbenexMenuRow("手机号", trailing = { ProfileValue(state.phone) }, showArrow = false, onClick = {})
            }
        }
    }
}

@Composable
private fun ProfileValue(text: String) {
    Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
}
