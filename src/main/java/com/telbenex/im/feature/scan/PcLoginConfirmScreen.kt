/*
 * Shows a confirmation screen for a desktop login tied to a scanned QR id. When the screen opens,
 * a LaunchedEffect keyed on qrId calls notifyPcScanned and then preparePcLogin, one after the
 * other. The resulting preparing, pcReady and prepareError flags decide the status text and
 * whether login can be allowed. Both buttons launch confirmPcLogin on the composition's coroutine
 * scope, passing true to allow or false to reject. They share one submitting flag, and
 * onLoginHandled runs only when the call succeeds.
 */
package com.telbenex.im.feature.scan

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.telbenex.im.core.di.AppContainer
import com.telbenex.im.ui.components.TelbenexBackTopBar
import com.telbenex.im.ui.components.TelbenexPrimaryButton
import com.telbenex.im.ui.feedback.AppMessages
import com.telbenex.im.ui.feedback.MessageEffect
import kotlinx.coroutines.launch

@Composable
fun PcLoginConfirmScreen(
    qrId: String,
    onBack: () -> Unit,
    onLoginHandled: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Both buttons share this flag, so while either confirm request is running, both are disabled
    // and neither can start a second request.
    var submitting by remember { mutableStateOf(false) }
    // Starts as true so the first frame already shows the connecting text and the waiting label,
    // before the effect has run.
    var preparing by remember { mutableStateOf(true) }
    var pcReady by remember { mutableStateOf(false) }
    // Passed to MessageEffect; null means there is no preparation error to show.
    var prepareError by remember { mutableStateOf<String?>(null) }

    MessageEffect(message = prepareError)

    // Notify the PC that the code was scanned, then wait until it is ready for confirmation.
    LaunchedEffect(qrId) {
        // A new qrId restarts this effect, so the flags are reset first; otherwise a result from
        // the previous id would stay on screen.
        preparing = true
        pcReady = false
        prepareError = null
        // If notifying fails, the effect returns early, so preparePcLogin is never called and
        // pcReady stays false. preparing has to be cleared before returning, or the waiting text
        // and label would stay on screen.
        AppContainer.scanRepository.notifyPcScanned(qrId).onFailure { error ->
            prepareError = error.message ?: "扫码通知失败"
            preparing = false
            return@LaunchedEffect
        }
        // pcReady becomes true only on this success path; it is the only thing that can enable the
        // allow button.
        AppContainer.scanRepository.preparePcLogin(qrId).onSuccess {
            pcReady = true
        }.onFailure { error ->
            prepareError = error.message ?: "电脑端未准备好"
        }
        // Runs after either outcome of preparePcLogin, so the status text moves on from the
        // connecting message.
        preparing = false
    }

    Scaffold(
        topBar = {
            TelbenexBackTopBar(
                title = "电脑登录确认",
                onBack = onBack
            )
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.White)
                .padding(paddingValues)
                .padding(start = 24.dp, top = 72.dp, end = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Icon(
                imageVector = Icons.Filled.Computer,
                contentDescription = null,
                modifier = Modifier.size(82.dp),
                tint = Color(0xFF3A7AFE)
            )
            Spacer(modifier = Modifier.height(24.dp))
            Text(
                text = "是否允许电脑端登录你的 兔工通 账号？",
                color = Color(0xFF111111),
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleMedium
            )
            Spacer(modifier = Modifier.height(8.dp))
            // pcReady is checked before preparing. After a failure both are false, so the text
            // falls through to the refresh-the-QR-code message.
            Text(
                text = when {
                    pcReady -> "电脑端已准备好，请确认这是你本人正在登录的设备。"
                    preparing -> "正在连接电脑端，请稍候..."
                    else -> "电脑端未准备好，请刷新二维码后重试。"
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall
            )
            Spacer(modifier = Modifier.height(40.dp))
            // The label checks submitting before preparing. After a failed preparation the label
            // reads as the allow text, but the button stays disabled because pcReady is false.
            TelbenexPrimaryButton(
                text = when {
                    submitting -> "处理中..."
                    preparing -> "等待电脑端..."
                    else -> "允许登录"
                },
                onClick = {
                    scope.launch {
                        // Set before the suspend call so the button state updates at once and a
                        // second tap is blocked.
                        submitting = true
                        AppContainer.scanRepository.confirmPcLogin(qrId, true)
                            .onSuccess {
                                AppMessages.toast(context, "已允许电脑登录", Toast.LENGTH_SHORT).show()
                                // The caller's callback runs only on success; on failure the user
                                // stays here and can try again.
                                onLoginHandled()
                            }
                            .onFailure { error ->
                                AppMessages.toast(context, error.message ?: "操作失败", Toast.LENGTH_SHORT).show()
                            }
                        // Cleared after both outcomes, so a failed confirm enables the buttons
                        // again.
                        submitting = false
                    }
                },
                enabled = !submitting && pcReady
            )
            Spacer(modifier = Modifier.height(14.dp))
            // Rejection does not check pcReady, so the user can decline while preparation is still
            // running or after it has failed.
            OutlinedButton(
                onClick = {
                    scope.launch {
                        submitting = true
                        AppContainer.scanRepository.confirmPcLogin(qrId, false)
                            .onSuccess {
                                AppMessages.toast(context, "已拒绝电脑登录", Toast.LENGTH_SHORT).show()
                                onLoginHandled()
                            }
                            .onFailure { error ->
                                AppMessages.toast(context, error.message ?: "操作失败", Toast.LENGTH_SHORT).show()
                            }
                        submitting = false
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                enabled = !submitting
            ) {
                // Because submitting is shared, this spinner also shows while an allow request is
                // in flight.
                if (submitting) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        strokeWidth = 2.dp
                    )
                } else {
                    Text(
                        text = "拒绝登录",
                        color = Color(0xFFE53935)
                    )
                }
            }
        }
    }
}
