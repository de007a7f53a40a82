/*
 * Shows a group's avatar full-screen on black and lets group managers replace it with a single
 * picked image. The view model's state drives everything on screen: the preview image, the
 * manager-only button, the upload spinner and overlay. It also carries one-shot signals for a
 * saved result and a pending message. The local showPicker flag opens the media picker. A chosen
 * image goes to uploadPicked, and the screen watches state.saved to close itself once the change
 * is stored.
 */
package com.telbenex.im.feature.group

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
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
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import com.telbenex.im.feature.chat.ChatMediaPickerDialog
import com.telbenex.im.feature.chat.ChatMediaType
import com.telbenex.im.ui.components.AvatarChangeBottomButton
import com.telbenex.im.ui.components.AvatarDarkTopBar
import com.telbenex.im.ui.components.AvatarUploadOverlay
import com.telbenex.im.ui.components.AvatarZoomPreview
import com.telbenex.im.ui.components.TelbenexAvatar
import com.telbenex.im.ui.feedback.AppMessages

@Composable
fun ChangeGroupAvatarScreen(
    groupId: Long,
    onBack: () -> Unit,
    model: ChangeGroupAvatarViewModel = viewModel(factory = ChangeGroupAvatarViewModel.Factory(groupId)),
) {
    // Reading state through collectAsState makes every new value from the view model recompose the
    // screen.
    val state by model.state.collectAsState()
    val context = LocalContext.current
    var showPicker by remember { mutableStateOf(false) }

    // This effect is keyed on saved, so it runs again only when that flag changes. It leaves the
    // screen once saved turns true.
    LaunchedEffect(state.saved) {
        if (state.saved) onBack()
    }
    // The effect reruns only when the message value changes. After showing the message it calls
    // consumeMessage so the model can clear it.
    LaunchedEffect(state.message) {
        val message = state.message ?: return@LaunchedEffect
        AppMessages.show(context, message)
        model.consumeMessage()
    }

    // AvatarUploadOverlay is placed after the Scaffold inside this Box, so it draws on top of the
    // whole screen.
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        Scaffold(
            topBar = { AvatarDarkTopBar(title = "群头像", onBack = onBack) },
            containerColor = Color.Black,
        ) { padding ->
            Column(
                modifier = Modifier.fillMaxSize().padding(padding),
            ) {
                Box(Modifier.weight(1f).fillMaxSize(), contentAlignment = Alignment.Center) {
                    // A freshly picked previewUri takes priority over currentAvatar. The trailing
                    // lambda builds a name-based TelbenexAvatar, with a fixed title when the group
                    // name is blank.
                    AvatarZoomPreview(imageModel = state.previewUri ?: state.currentAvatar, contentDescription = "群头像") {
                        TelbenexAvatar(null, title = state.groupName.ifBlank { "群聊" }, modifier = Modifier.fillMaxSize())
                    }
                }
                // Only managers see the button. It is disabled during an upload so a second upload
                // cannot start.
                if (state.isManager) {
                    AvatarChangeBottomButton(
                        text = "更换头像",
                        loading = state.uploading,
                        enabled = !state.uploading,
                        onClick = { showPicker = true },
                    )
                }
            }
        }
        AvatarUploadOverlay(visible = state.uploading)
    }

    // The picker allows one image. It closes before uploading, and an empty selection uploads
    // nothing.
    if (showPicker) {
        ChatMediaPickerDialog(
            type = ChatMediaType.Image,
            onDismiss = { showPicker = false },
            onPick = { selected ->
                showPicker = false
                selected.firstOrNull()?.uri?.let { model.uploadPicked(context, it) }
            },
            maxCount = 1,
            title = "选择群头像",
            confirmText = "使用",
        )
    }
}
