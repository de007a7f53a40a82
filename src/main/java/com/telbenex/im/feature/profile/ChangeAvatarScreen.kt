/*
 * Shows the signed-in user's avatar full screen on black and lets them replace it with one image
 * chosen from chat media. The view model's state drives the preview, the upload overlay and the
 * button's enabled flag, while the session profile supplies the fallback avatar and the display
 * name. The picked URI goes to uploadPicked; a true saved flag closes the screen through onBack,
 * and each message is shown once and then cleared with consumeMessage.
 */
package com.telbenex.im.feature.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.telbenex.im.core.di.AppContainer
import com.telbenex.im.feature.chat.ChatMediaPickerDialog
import com.telbenex.im.feature.chat.ChatMediaType
import com.telbenex.im.ui.components.AvatarDarkTopBar
import com.telbenex.im.ui.components.AvatarUploadOverlay
import com.telbenex.im.ui.components.TelbenexAvatar
import com.telbenex.im.ui.feedback.AppMessages

@Composable
fun ChangeAvatarScreen(
    onBack: () -> Unit,
    model: ChangeAvatarViewModel = viewModel(),
) {
    val state by model.state.collectAsState()
    val profile by AppContainer.sessionManager.profile.collectAsState()
    val context = LocalContext.current
    val messageContext = LocalContext.current
    var showPicker by remember { mutableStateOf(false) }
    // Keyed on saved, so this runs only when the flag changes and calls onBack once when it
    // becomes true.
    LaunchedEffect(state.saved) { if (state.saved) onBack() }
    // consumeMessage clears the message, which reruns this effect with null; the early return then
    // does nothing, so each message is shown only once.
    LaunchedEffect(state.message) {
        val text = state.message ?: return@LaunchedEffect
        AppMessages.show(messageContext, text)
        model.consumeMessage()
    }
    // A blank nickname, such as "" or "  ", falls back to the username.
    val displayName = profile.nickname.ifBlank { profile.username }
    // A local preview URI, when present, takes precedence over the stored profile avatar.
    val avatar = state.previewUri ?: profile.avatar
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        Scaffold(
            topBar = { AvatarDarkTopBar(title = "头像", onBack = onBack) },
            containerColor = Color.Black,
            content = {
                Box(Modifier.padding(it).fillMaxSize()) {
                    TelbenexAvatar(
                        avatarUrl = avatar,
                        modifier = Modifier.fillMaxSize(),
                        title = displayName,
                    )
                    // Disabled while an upload runs, so this button cannot open the picker again
                    // until it finishes.
                    OutlinedButton(
                        onClick = { showPicker = true },
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .fillMaxWidth()
                            .padding(16.dp),
                        shape = RectangleShape,
                        enabled = !state.uploading,
                    ) { Text("从聊天内容中更换头像") }
                }
            },
        )
        // Drawn after the Scaffold in the same Box, so it covers the whole screen, top bar
        // included.
        AvatarUploadOverlay(visible = state.uploading)
    }
    // maxCount is 1 and only the first item is used; an empty pick just closes the dialog.
    if (showPicker) {
        ChatMediaPickerDialog(
            type = ChatMediaType.Image,
            maxCount = 1,
            confirmText = "使用",
            title = "选择头像",
            onDismiss = { showPicker = false },
            onPick = { items ->
                showPicker = false
                items.firstOrNull()?.uri?.let { model.uploadPicked(context, it) }
            },
        )
    }
}
