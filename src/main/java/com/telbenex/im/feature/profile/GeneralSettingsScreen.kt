/*
 * Shows a scrolling general-settings list whose rows either navigate away through the caller's
 * callbacks or start chat-history and local-cache operations on GeneralSettingsViewModel.
 * Everything is driven by one state flow from the view model. Its message is passed to
 * AppMessages.show and then consumed. A non-null progress opens a progress dialog. The working
 * flag blocks every row that would start a new operation. The clear and restore actions first go
 * through confirmation dialogs, which are held as local boolean flags, and the cache dialog asks
 * for fresh usage figures each time it opens.
 */
package com.telbenex.im.feature.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoDelete
import androidx.compose.material.icons.filled.Backup
import androidx.compose.material.icons.filled.CleaningServices
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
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
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.viewmodel.compose.viewModel
import com.telbenex.im.ui.components.TelbenexBackTopBar
import com.telbenex.im.ui.components.TelbenexCenterDialog
import com.telbenex.im.ui.components.TelbenexMenuRow
import com.telbenex.im.ui.feedback.AppMessages
import com.telbenex.im.ui.theme.telbenexIconBlue
import com.telbenex.im.ui.theme.telbenexIconOrange
import com.telbenex.im.ui.theme.telbenexIconRed
import com.telbenex.im.ui.theme.telbenexIconTeal

@Composable
fun GeneralSettingsScreen(
    onBack: () -> Unit,
    onOpenChangePassword: () -> Unit,
    onOpenChatAppearance: () -> Unit,
    viewModel: GeneralSettingsViewModel = viewModel()
) {
    // collectAsState triggers a recomposition on every new state, so the dialogs, the progress
    // overlay and the working checks in the row handlers always read the latest view-model values.
    val uiState by viewModel.state.collectAsState()
    val context = LocalContext.current
    // These visibility flags are kept with remember, not rememberSaveable, so an open confirmation
    // or cache dialog is lost if the activity is recreated.
    var showClearChatDialog by remember { mutableStateOf(false) }
    var showRestoreDialog by remember { mutableStateOf(false) }
    var showCacheDialog by remember { mutableStateOf(false) }

    // The effect is keyed on the message value, so it only runs again when the message changes.
    // consumeMessage is called right after showing the message, which lets the view model move
    // past it.
    LaunchedEffect(uiState.message) {
        uiState.message?.let {
            AppMessages.show(context, it)
            viewModel.consumeMessage()
        }
    }

    // The flag is cleared before clearChatHistory is called, so the confirmation closes at once.
    // From then on, the view model reports back only through progress and message. The trailing
    // content lambda is empty, so no body content is passed.
    if (showClearChatDialog) {
        TelbenexCenterDialog(
            title = "清空聊天记录",
            onDismiss = { showClearChatDialog = false },
            confirmText = "清空",
            dismissText = "取消",
            destructive = true,
            onConfirm = {
                showClearChatDialog = false
                viewModel.clearChatHistory()
            }
        ) {
        }
    }

    // Restore uses the same confirm-then-call pattern as clear, calling restoreChatHistory only
    // after the confirm button is pressed.
    if (showRestoreDialog) {
        TelbenexCenterDialog(
            title = "恢复聊天记录",
            onDismiss = { showRestoreDialog = false },
            confirmText = "恢复",
            dismissText = "取消",
            destructive = true,
            onConfirm = {
                showRestoreDialog = false
                viewModel.restoreChatHistory()
            }
        ) {
        }
    }

    // The overlay is shown for as long as the state holds a non-null progress value. Nothing in
    // this screen closes it; it goes away only when the view model clears progress.
    uiState.progress?.let { progress ->
        OperationProgressDialog(progress)
    }

    // The working flag also drives the dialog's clearing state, so a running clear is shown there.
    // All other actions are passed in as view-model method references.
    if (showCacheDialog) {
        LocalCacheDialog(
            usage = uiState.cacheUsage,
            loading = uiState.cacheLoading,
            clearing = uiState.working,
            onRefresh = viewModel::refreshCacheUsage,
            onClear = viewModel::clearCache,
            onAttachmentLimitChange = viewModel::setAttachmentCacheLimit,
            onDismiss = { showCacheDialog = false }
        )
    }

    Scaffold(
        topBar = {
            TelbenexBackTopBar(title = "通用设置", onBack = onBack)
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background)
                .padding(padding)
                .verticalScroll(rememberScrollState())
        ) {
            // The 12dp spacers split the rows into groups: appearance, password, clear plus cache,
            // and backup plus restore.
            Spacer(Modifier.height(12.dp))
            SettingsItem(
                title = "聊天背景与气泡",
                icon = Icons.Filled.Palette,
                tint = telbenexIconTeal,
                onClick = onOpenChatAppearance
            )
            Spacer(Modifier.height(12.dp))
            SettingsItem(
                title = "修改密码",
                icon = Icons.Filled.Key,
                tint = telbenexIconBlue,
                onClick = onOpenChangePassword
            )
            Spacer(Modifier.height(12.dp))
            // Each row that starts an operation checks working only when tapped. The rows still
            // look enabled during a run, but taps do nothing.
            SettingsItem(
                title = "清空聊天记录",
                icon = Icons.Filled.AutoDelete,
                tint = telbenexIconRed,
                onClick = {
                    if (!uiState.working) showClearChatDialog = true
                }
            )
            SettingsItem(
                title = "本地缓存",
                icon = Icons.Filled.CleaningServices,
                tint = telbenexIconTeal,
                onClick = {
                    if (!uiState.working) {
                        // The dialog opens first with whatever cacheUsage is already in state, and
                        // refreshCacheUsage then updates it through the cacheLoading and
                        // cacheUsage fields.
                        showCacheDialog = true
                        viewModel.refreshCacheUsage()
                    }
                }
            )
            Spacer(Modifier.height(12.dp))
            // Backup has no confirmation step, so a tap while idle starts it straight away.
            SettingsItem(
                title = "备份聊天记录",
                icon = Icons.Filled.Backup,
                tint = telbenexIconBlue,
                onClick = {
                    if (!uiState.working) viewModel.backupChatHistory()
                }
            )
            // Restore does not call the view model from here; it only raises the confirmation
            // flag.
            SettingsItem(
                title = "恢复聊天记录",
                icon = Icons.Filled.Restore,
                tint = telbenexIconOrange,
                onClick = {
                    if (!uiState.working) showRestoreDialog = true
                }
            )
        }
    }
}

/**
 * A thin wrapper that maps tint onto TelbenexMenuRow's iconTint, so every settings row is built
 * the same way.
 */
@Composable
private fun SettingsItem(title: String, icon: ImageVector, tint: Color, onClick: () -> Unit) {
    TelbenexMenuRow(
        title = title,
        icon = icon,
        iconTint = tint,
        onClick = onClick
    )
}

// Blocking dialog: it cannot be dismissed while the operation is running.
@Composable
private fun OperationProgressDialog(progress: OperationProgress) {
    // progress is a 0..1 fraction, and toInt truncates the percentage. For example, 0.426 gives
    // 42.6, shown as 42%. A value of 1.3 gives 130, clamped to 100, and -0.1 gives -10, clamped to
    // 0.
    val percent = (progress.progress * 100).toInt().coerceIn(0, 100)
    // An empty onDismissRequest, together with both dismiss properties set to false, means neither
    // the back button nor a tap outside can close the dialog.
    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false
        )
    ) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
            color = MaterialTheme.colorScheme.surface,
            shadowElevation = 8.dp
        ) {
            Column(
                modifier = Modifier.padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Passing progress as a lambda lets the indicator read it when drawing. The
                    // fraction is clamped on its own here, because the clamp on percent above
                    // applies only to the text.
                    CircularProgressIndicator(
                        progress = { progress.progress.coerceIn(0f, 1f) },
                        modifier = Modifier.size(34.dp),
                        strokeWidth = 3.dp
                    )
                    // weight(1f) gives the title and label column all the width left after the
                    // spinner and percentage, so the percentage stays at the trailing edge. A long
                    // label is cut to one line with an ellipsis.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = progress.title,
                            style = MaterialTheme.typography.titleSmall,
                            fontWeight = FontWeight.SemiBold,
                            color = MaterialTheme.colorScheme.onSurface
                        )
                        Spacer(Modifier.height(4.dp))
                        Text(
                            text = progress.label,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                    }
                    Text(
                        text = "$percent%",
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.SemiBold,
                        color = MaterialTheme.colorScheme.primary
                    )
                }
                // The bar uses the same clamped fraction as the circular indicator, so the two
                // always show the same amount.
                LinearProgressIndicator(
                    progress = { progress.progress.coerceIn(0f, 1f) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(6.dp),
                    color = MaterialTheme.colorScheme.primary,
                    trackColor = MaterialTheme.colorScheme.surfaceVariant
                )
                // This fixed hint asks the user to keep the app open and not leave the page until
                // the operation finishes.
                Text(
                    text = "请保持应用打开，完成前不要退出页面。",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}
