/*
 * Shows an account-deletion screen that reads DeleteAccountViewModel's state and passes user
 * actions back to it. The state drives the UI. While loading, the agreement row and the button are
 * disabled and a spinner shows. The agreed flag ticks the checkbox. A non-null message goes to
 * AppMessages, and deleted triggers onDeleted. A local showConfirm flag controls a destructive
 * dialog whose confirm button closes it and calls deleteAccount.
 */
package com.telbenex.im.feature.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.telbenex.im.ui.components.TelbenexBackTopBar
import com.telbenex.im.ui.components.TelbenexCenterDialog
import com.telbenex.im.ui.components.TelbenexPrimaryButton
import com.telbenex.im.ui.feedback.AppMessages

@Composable
fun DeleteAccountScreen(
    onBack: () -> Unit,
    onDeleted: () -> Unit,
    model: DeleteAccountViewModel = viewModel()
) {
    // collectAsState recomposes the screen on every new state, so all reads of uiState below stay
    // current.
    val uiState by model.state.collectAsState()
    val context = LocalContext.current
    // remember keeps the flag across recompositions only, so a configuration change recreates the
    // screen with the dialog closed.
    var showConfirm by remember { mutableStateOf(false) }

    // The effect is keyed on the message and reruns each time it changes. A null value does
    // nothing. consumeMessage is called right after showing so the view model knows the message
    // was displayed.
    LaunchedEffect(uiState.message) {
        uiState.message?.let { AppMessages.show(context, it); model.consumeMessage() }
    }

    // The effect runs on first composition while deleted is false, doing nothing. It runs again
    // when deleted changes, so onDeleted fires once per switch to true rather than on every
    // recomposition.
    LaunchedEffect(uiState.deleted) {
        if (uiState.deleted) {
            onDeleted()
        }
    }

    if (showConfirm) {
        // The dialog sits outside the Scaffold so it overlays the whole screen. Its confirm action
        // clears showConfirm before calling deleteAccount, so the dialog is gone while the request
        // loads.
        TelbenexCenterDialog(
            title = "注销账号",
            onDismiss = { showConfirm = false },
            confirmText = "注销",
            destructive = true,
            onConfirm = {
                showConfirm = false
                model.deleteAccount()
            }
        ) {
            Text("注销后将无法恢复。是否继续？", style = MaterialTheme.typography.bodyMedium)
        }
    }

    Scaffold(
        topBar = {
            TelbenexBackTopBar(title = "注销账号", onBack = onBack)
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background)
                .verticalScroll(rememberScrollState())
                .padding(padding)
                .padding(12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.surface)
                    .padding(16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text("注销后影响", style = MaterialTheme.typography.titleSmall)
                Spacer(modifier = Modifier.height(10.dp))
                Bullet("你的账号将被永久删除，无法恢复。")
                Bullet("聊天记录、好友关系、群聊信息可能无法找回。")
                Bullet("已绑定的手机号或邮箱将解除绑定。")
                Bullet("请提前备份重要信息。")
            }

            Spacer(modifier = Modifier.height(12.dp))

            // Both the row's clickable and the Checkbox call toggleAgreed. The Checkbox ignores
            // the value it is given and just flips the state. Taps on the box itself are handled
            // by the Checkbox, so one tap toggles once.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.surface)
                    .clickable(enabled = !uiState.loading) { model.toggleAgreed() }
                    .padding(horizontal = 8.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Checkbox(
                    checked = uiState.agreed,
                    onCheckedChange = { model.toggleAgreed() },
                    enabled = !uiState.loading
                )
                Text("我已阅读并了解注销风险，确认继续", style = MaterialTheme.typography.bodyMedium)
            }

            Spacer(modifier = Modifier.height(14.dp))

            // Disabling the button while loading, together with the changed label, keeps repeated
            // taps from starting another request.
            TelbenexPrimaryButton(
                text = if (uiState.loading) "处理中..." else "确认注销",
                onClick = {
                    if (uiState.agreed) {
                        showConfirm = true
                    } else {
                        model.deleteAccount()
                    }
                },
                enabled = !uiState.loading,
                destructive = true,
                leadingIcon = Icons.Default.DeleteForever
            )

            if (uiState.loading) {
                Spacer(modifier = Modifier.height(10.dp))
                // align here is the ColumnScope modifier, so only the spinner is centred even
                // though the column aligns its children to the start.
                CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally))
            }

            Spacer(modifier = Modifier.height(10.dp))
            Text(
                "提示：如遇到无法注销等问题，请联系客服处理。",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

/**
 * Prefixes each line with a dash and adds 6dp below it to space the items.
 */
@Composable
private fun Bullet(text: String) {
    Text(
        text = "- $text",
        modifier = Modifier.padding(bottom = 6.dp),
        style = MaterialTheme.typography.bodySmall
    )
}
