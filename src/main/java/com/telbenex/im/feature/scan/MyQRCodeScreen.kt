/*
 * Shows the signed-in user's own QR card: avatar, display name, a QR image encoding a user link
 * built from their uid, and a button that saves that image to the gallery. Name and avatar come
 * from the session's profile state, so they update when it changes, while the QR bitmap is built
 * once per uid. Saving sets a busy flag, writes the bitmap on the IO dispatcher, clears the flag
 * and then toasts the outcome.
 */
package com.telbenex.im.feature.scan

import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.telbenex.im.core.di.AppContainer
import com.telbenex.im.ui.components.TelbenexAvatar
import com.telbenex.im.ui.components.TelbenexBackTopBar
import com.telbenex.im.ui.components.TelbenexPrimaryButton
import com.telbenex.im.ui.components.generateQrBitmap
import com.telbenex.im.ui.components.saveBitmapToGallery
import com.telbenex.im.ui.feedback.AppMessages
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun MyQRCodeScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // collectAsState subscribes this composable to the profile stream, so each new value
    // recomposes the screen with the fresh nickname and avatar.
    val me by AppContainer.sessionManager.profile.collectAsState()
    val myUid = AppContainer.sessionManager.uid
    // Falls back in order: nickname if not blank, else username if not blank, else a fixed label;
    // e.g. nickname "  " with username "alice" shows "alice".
    val myName = me.nickname.takeIf { it.isNotBlank() } ?: me.username.takeIf { it.isNotBlank() } ?: "我"
    val myAvatar = me.avatar
    // Kept with remember, not rememberSaveable, so it resets on configuration change; it drives
    // both the button label and its enabled state.
    var saving by remember { mutableStateOf(false) }
    // 二维码内容为 `im-demoapp://user?uid=<我的 uid>`，与扫一扫识别的名片格式一致
    val qrContent = "im-demoapp://user?uid=$myUid"
    // Keyed on myUid only, which is enough because qrContent depends on nothing else; the
    // 720-pixel bitmap is scaled down to 236dp when drawn.
    val qrBitmap = remember(myUid) { generateQrBitmap(qrContent, 720) }

    Scaffold(topBar = { TelbenexBackTopBar(title = "我的二维码", onBack = onBack) }) { padding ->
        Box(
            Modifier.fillMaxSize().background(Color(0xFFF5F5F5)).padding(padding),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                Modifier
                    .padding(horizontal = 28.dp)
                    .background(Color.White, RoundedCornerShape(10.dp))
                    .padding(horizontal = 28.dp, vertical = 30.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                TelbenexAvatar(avatarUrl = myAvatar, modifier = Modifier.size(64.dp), title = myName)
                Spacer(Modifier.size(12.dp))
                Text(
                    myName,
                    color = Color(0xFF111111),
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium,
                )
                Spacer(Modifier.size(24.dp))
                Image(
                    bitmap = qrBitmap.asImageBitmap(),
                    contentDescription = "我的二维码",
                    modifier = Modifier.size(236.dp),
                )
                Spacer(Modifier.size(20.dp))
                Text("扫一扫添加我为好友", color = Color(0xFF777777), style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.size(20.dp))
                TelbenexPrimaryButton(
                    text = if (saving) "保存中..." else "保存到相册",
                    onClick = {
                        saving = true
                        scope.launch {
                            // Only the gallery write runs on IO; the coroutine then returns to the
                            // composition scope's dispatcher to update state and show the toast.
                            // The scope is cancelled when the screen leaves composition, which
                            // skips the reset and toast.
                            val result = withContext(Dispatchers.IO) {
                                saveBitmapToGallery(
                                    context,
                                    qrBitmap,
                                    "my_qrcode_${myUid}_${System.currentTimeMillis()}",
                                )
                            }
                            saving = false
                            // Success maps to a fixed message; failure shows the exception's
                            // message, or a generic failure text when that message is null.
                            val msg = result.fold(
                                onSuccess = { "二维码已保存到相册" },
                                onFailure = { it.message ?: "保存失败" },
                            )
                            AppMessages.toast(context, msg, Toast.LENGTH_SHORT).show()
                        }
                    },
                    enabled = !saving,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}
