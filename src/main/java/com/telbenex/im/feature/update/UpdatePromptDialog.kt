/*
 * Shows an update prompt for one LatestVersionDto and runs the download through an
 * ApkUpdateActions object, whose downloading, progress, errorMessage and hasPendingInstall values
 * decide which buttons and messages appear. A forced update starts downloading by itself and
 * cannot be dismissed, while an optional one offers update and later buttons until a download
 * begins. The dialog keeps no state of its own: each recomposition reads these values from actions
 * again.
 */
package com.telbenex.im.feature.update

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties

import com.telbenex.im.core.network.LatestVersionDto
import com.telbenex.im.ui.components.TelbenexAlertDialog
import com.telbenex.im.ui.feedback.MessageEffect

@Composable
fun UpdatePromptDialog(
    version: LatestVersionDto,
    onDismiss: () -> Unit,
    actions: ApkUpdateActions = rememberApkUpdateActions(),
) {
    // These values are read once per composition. The effect and click lambdas below query actions
    // directly, so they see the current state when they run.
    val downloading = actions.downloading
    val progress = actions.progress
    val pendingInstall = actions.hasPendingInstall(version)
    // The keys restart the check when a different version, URL or force flag arrives. Testing
    // downloading and pending install again stops a re-run from starting a second download or
    // replacing a package that is waiting to be installed.
    LaunchedEffect(version.versionCode, version.downloadUrl, version.forceUpdate) {
        if (version.forceUpdate && !actions.downloading && !actions.hasPendingInstall(version)) {
            actions.downloadAndInstall(version)
        }
    }
    // Dismissal is possible only for an optional update with no download running. For example,
    // during an optional download, back press and outside taps are ignored.
    val canDismiss = !version.forceUpdate && !downloading
    TelbenexAlertDialog(
        onDismissRequest = { if (canDismiss) onDismiss() },
        properties = DialogProperties(
            dismissOnBackPress = canDismiss,
            dismissOnClickOutside = canDismiss,
        ),
        confirmButton = {
            if (!version.forceUpdate || actions.errorMessage != null || pendingInstall) {
                // For a forced update this button appears only after an error or once a package is
                // awaiting install, so the user can retry or reopen the installer. It is disabled
                // while downloading, so taps cannot start overlapping downloads.
                Button(
                    enabled = !downloading,
                    onClick = { actions.downloadAndInstall(version) },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.primary,
                        contentColor = MaterialTheme.colorScheme.onPrimary,
                        disabledContainerColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.12f),
                        disabledContentColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f),
                    ),
                ) {
                Text("更新")
                }
            }
        },
        dismissButton = {
            if (!version.forceUpdate) {
                // The later button exists only for optional updates. It calls onDismiss directly,
                // not through canDismiss, and relies on being disabled during a download instead.
                TextButton(
                    enabled = !downloading,
                    onClick = onDismiss,
                    colors = ButtonDefaults.textButtonColors(
                        contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
                    ),
                ) {
                    Text("稍后")
                }
            }
        },
        title = {
            val label = if (version.forceUpdate) "请更新至" else "发现新版本"
            Text("$label ${version.versionName.ifBlank { "新版本" }}")
        },
        text = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                if (version.forceUpdate) {
                    Text(
                        text = when {
                            // The order sets the priority: an error message beats the
                            // pending-install hint, which beats the automatic-update text. A
                            // pending install during a new download therefore shows the default
                            // line.
                            actions.errorMessage != null -> "更新未完成，请重试后继续使用"
                            pendingInstall && !downloading -> "请完成系统安装后继续使用"
                            else -> "当前版本需要更新后才能继续使用，正在自动更新"
                        },
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Spacer(Modifier.height(12.dp))
                }
                // A blank log falls back to generic text. The height is capped at 220dp with
                // scrolling, so a long log cannot push the buttons off screen.
                Text(
                    text = version.updateLog.ifBlank { "有新版本可用，建议立即更新。" },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier
                        .heightIn(max = 220.dp)
                        .verticalScroll(rememberScrollState()),
                )
                // The same error value is passed to MessageEffect and also shown inline below in
                // the error color.
                MessageEffect(actions.errorMessage)
                actions.errorMessage?.let { message ->
                    Text(
                        text = message,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // This extra hint appears only for a forced update whose package is downloaded and
                // has no download running.
                if (version.forceUpdate && pendingInstall && !downloading) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = "安装包已下载，请完成系统安装",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                if (downloading) {
                    Spacer(Modifier.height(18.dp))
                    // The bar clamps progress to 0..1. The percentage text truncates the raw
                    // value, so 0.456 shows 45.
                    LinearProgressIndicator(
                        progress = { progress.coerceIn(0f, 1f) },
                        modifier = Modifier.fillMaxWidth(),
                        color = MaterialTheme.colorScheme.primary,
                        trackColor = MaterialTheme.colorScheme.surfaceVariant,
                    )
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = "下载中 ${(progress * 100).toInt()}%",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        },
    )
}
