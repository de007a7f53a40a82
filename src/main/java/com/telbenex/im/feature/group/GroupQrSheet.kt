/*
 * Shows a group's QR code in a modal bottom sheet and lets the user save it to the gallery. The
 * composable reads state from a GroupQrViewModel built for the given groupId and turns its
 * qrContent into a bitmap. Depending on that state it shows a spinner, the QR image or a failure
 * text. Messages in the state appear as a toast and are then handed back through consumeMessage.
 * Saving calls markSaving(true) first, writes the bitmap on the IO dispatcher and reports the
 * outcome through notifySaved or notifySaveFailed.
 */
package com.telbenex.im.feature.group

import android.graphics.Bitmap
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.telbenex.im.ui.components.TelbenexAvatar
import com.telbenex.im.ui.components.TelbenexPrimaryButton
import com.telbenex.im.ui.components.generateQrBitmap
import com.telbenex.im.ui.components.saveBitmapToGallery
import com.telbenex.im.ui.feedback.AppMessages
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 群二维码底部弹窗
 */
@Composable
fun GroupQrBottomSheet(
    groupId: Long,
    groupName: String,
    groupAvatar: String?,
    onDismiss: () -> Unit,
    viewModel: GroupQrViewModel = viewModel(factory = GroupQrViewModel.Factory(groupId))
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val uiState by viewModel.state.collectAsState()
    // Skipping the partially expanded state makes the sheet open straight to full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // The bitmap is regenerated only when qrContent changes. Blank content yields null, which
    // disables saving and shows the failure text once loading ends.
    val qrBitmap = remember(uiState.qrContent) {
        if (uiState.qrContent.isBlank()) null else generateQrBitmap(uiState.qrContent)
    }

    // Keyed on the message, so the effect runs again whenever the message value changes.
    // consumeMessage is called after the toast so the view model can clear the shown message.
    LaunchedEffect(uiState.message) {
        uiState.message?.let {
            AppMessages.toast(context, it, Toast.LENGTH_SHORT).show()
            viewModel.consumeMessage()
        }
    }

    // Dismissal is left to the caller through onDismiss.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState, containerColor = MaterialTheme.colorScheme.surface) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // 群头像 + 群名
            Row(verticalAlignment = Alignment.CenterVertically) {
                TelbenexAvatar(groupAvatar, Modifier.size(48.dp), groupName)
                Spacer(modifier = Modifier.size(10.dp))
                Text(groupName, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onSurface)
            }

            Spacer(modifier = Modifier.height(24.dp))

            // 二维码区域
            if (uiState.loading) {
                // Loading is checked first, so the spinner hides any bitmap while loading is true.
                CircularProgressIndicator(modifier = Modifier.size(48.dp))
            } else if (qrBitmap != null) {
                GroupQrImage(qrBitmap)
            } else {
                Text("二维码加载失败", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }

            Spacer(modifier = Modifier.height(16.dp))
            Text("扫一扫上方二维码即可加入群聊", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(modifier = Modifier.height(20.dp))

            // The label switches to the saving text while saving is true. The enabled check and
            // the early return on a null bitmap both stop a save from starting without an image.
            TelbenexPrimaryButton(
                text = if (uiState.saving) "保存中..." else "保存到相册",
                onClick = {
                    val bmp = qrBitmap ?: return@TelbenexPrimaryButton
                    viewModel.markSaving(true)
                    scope.launch {
                        try {
                            val result = withContext(Dispatchers.IO) {
                                // The name joins at most the first 20 characters of the group name
                                // with the current millisecond time. For example, a group named
                                // Team saved at 123456 ms gives group_qrcode_Team_123456.
                                saveBitmapToGallery(context, bmp, "group_qrcode_${groupName.take(20)}_${System.currentTimeMillis()}")
                            }
                            if (result.isSuccess) {
                                viewModel.notifySaved()
                            } else {
                                // The failure message may be null when the exception carries none.
                                viewModel.notifySaveFailed(result.exceptionOrNull()?.message)
                            }
                        } catch (e: CancellationException) {
                            // If the scope is cancelled mid-save, for example when this composable
                            // leaves composition, the saving flag is reset before the cancellation
                            // is rethrown so it still propagates.
                            viewModel.markSaving(false)
                            throw e
                        }
                    }
                },
                enabled = !uiState.loading && !uiState.saving && qrBitmap != null
            )

            Spacer(modifier = Modifier.height(24.dp))
        }
    }
}

@Composable
private fun GroupQrImage(bitmap: Bitmap) {
    // The QR bitmap is drawn as a fixed 220 dp square.
    Image(
        bitmap = bitmap.asImageBitmap(),
        contentDescription = "群二维码",
        modifier = Modifier.size(220.dp)
    )
}
