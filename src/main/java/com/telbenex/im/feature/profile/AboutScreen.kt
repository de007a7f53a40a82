package com.telbenex.im.feature.profile

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Article
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.PrivacyTip
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.telbenex.im.R
import com.telbenex.im.core.di.AppContainer
import com.telbenex.im.core.network.LatestVersionDto
import com.telbenex.im.data.repository.UpdateCheckResult
import com.telbenex.im.feature.browser.openInAppBrowser
import com.telbenex.im.feature.update.UpdatePromptDialog
import com.telbenex.im.feature.update.rememberApkUpdateActions
import com.telbenex.im.ui.components.TelbenexBackTopBar
import com.telbenex.im.ui.components.TelbenexMenuRow
import com.telbenex.im.ui.feedback.AppMessages
import com.telbenex.im.ui.theme.telbenexIconAmber
import com.telbenex.im.ui.theme.telbenexIconBlue
import com.telbenex.im.ui.theme.telbenexIconSlate
import kotlinx.coroutines.launch

@Composable
fun AboutScreen(
    onBack: () -> Unit,
    onOpenUserAgreement: () -> Unit,
    onOpenPrivacyPolicy: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Guards against overlapping checks and switches the update entry's title to the in-progress
    // text while true.
    var checking by remember { mutableStateOf(false) }
    // Non-null shows the update dialog; null hides it.
    var latestVersion by remember { mutableStateOf<LatestVersionDto?>(null) }
    val apkUpdate = rememberApkUpdateActions()
    // Read on each composition; checkUpdate is redefined on every recomposition, so it sees the
    // value current when the menu was last composed.
    val downloading = apkUpdate.downloading

    // Skipped while a check is running or an APK download is in progress
    fun checkUpdate() {
        if (checking || downloading) return
        // Set before launching so a second tap arriving before the coroutine runs is already
        // rejected.
        checking = true
        scope.launch {
            // The outcome is handled by chaining onSuccess and onFailure, so exactly one of the
            // two branches below runs per check.
            AppContainer.updateRepository.checkLatest()
                .onSuccess { result ->
                    when (result) {
                        UpdateCheckResult.NoUpdate -> AppMessages.show(context, "当前已是最新版本")
                        is UpdateCheckResult.HasUpdate -> {
                            // Only optional updates open the dialog here: when forceUpdate is true
                            // the state is set to null, so no dialog and no message appear for
                            // that result.
                            latestVersion = if (result.latest.forceUpdate) null else result.latest
                        }
                    }
                }
                .onFailure { error -> AppMessages.show(context, error.message ?: "检查更新失败，请稍后重试") }
            // Runs after either branch, so the flag resets on success and failure alike. If the
            // scope is cancelled because the screen leaves composition, this line is skipped, but
            // that state is discarded along with the screen.
            checking = false
        }
    }

    Scaffold(
        topBar = { TelbenexBackTopBar("关于", onBack = onBack) },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background)
                .verticalScroll(rememberScrollState())
                .padding(padding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(30.dp))
            Image(
                painter = painterResource(R.drawable.app_logo),
                contentDescription = "示例应用",
                modifier = Modifier.size(86.dp),
            )
            Spacer(Modifier.height(14.dp))
            Text(
                text = "示例应用",
                style = MaterialTheme.typography.titleLarge,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                text = "版本 v2.3.8",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )

            Spacer(Modifier.height(40.dp))

            Column(
                modifier = Modifier
                    .padding(horizontal = 12.dp)
                    .background(MaterialTheme.colorScheme.surface),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start,
            ) {
                // While a check is running the title changes, and further taps are ignored by
                // checkUpdate.
                AboutMenuItem(
                    Icons.Default.SystemUpdate,
                    if (checking) "正在检查更新" else "检查更新",
                    telbenexIconBlue,
                ) { checkUpdate() }
                AboutMenuItem(Icons.Default.Language, "官方网站", telbenexIconBlue) {
                    // Opens the official site inside the app's own browser instead of leaving the
                    // app.
                    openInAppBrowser(context, "https://www.app.example")
                }
                AboutMenuItem(Icons.AutoMirrored.Filled.Article, "用户协议", telbenexIconSlate, onOpenUserAgreement)
                AboutMenuItem(Icons.Default.PrivacyTip, "隐私政策", telbenexIconAmber, onOpenPrivacyPolicy)
            }

            Spacer(Modifier.height(40.dp))

            Text(
                text = "(c) 2026 示例应用",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                text = "保留所有权利",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )

        }
    }

    // Composed outside the Scaffold so it overlays the whole screen. Dismissing it nulls the
    // state, which removes the dialog. Because it shares apkUpdate, a download started from the
    // dialog sets downloading, which blocks new checks.
    latestVersion?.let { latest ->
        UpdatePromptDialog(
            version = latest,
            onDismiss = { latestVersion = null },
            actions = apkUpdate,
        )
    }
}

/**
 * Thin wrapper over TelbenexMenuRow so the menu entries above can pass icon, title and color
 * positionally with a trailing click lambda.
 */
@Composable
private fun AboutMenuItem(
    icon: ImageVector,
    title: String,
    iconColor: Color,
    onClick: () -> Unit,
) {
    // Passes iconColor through as iconTint and adds no behaviour of its own.
    TelbenexMenuRow(
        title = title,
        icon = icon,
        iconTint = iconColor,
        onClick = onClick,
    )
}
