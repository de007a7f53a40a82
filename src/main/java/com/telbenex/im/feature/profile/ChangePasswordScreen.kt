/*
 * Renders the change-password form: the three password fields send each edit to the view model,
 * and the screen redraws from the view model's state, showing its message and a save button tied
 * to the loading flag.
 */
package com.telbenex.im.feature.profile

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.telbenex.im.feature.auth.AuthFieldSpacer
import com.telbenex.im.feature.auth.AuthHintText
import com.telbenex.im.feature.auth.AuthPasswordField
import com.telbenex.im.feature.auth.AuthPrimaryButton
import com.telbenex.im.feature.auth.AuthScreenScaffold
import com.telbenex.im.ui.feedback.MessageEffect

@Composable
fun ChangePasswordScreen(
    onBack: () -> Unit,
    onChanged: () -> Unit,
    viewModel: ChangePasswordViewModel = viewModel()
) {
    // Collecting as state means every field edit, loading change or new message recomposes the
    // form.
    val state by viewModel.state.collectAsState()

    AuthScreenScaffold(
        title = "修改登录密码",
        onBack = onBack
    ) {
        AuthHintText("请输入当前密码并设置新密码")
        Spacer(Modifier.height(16.dp))
        AuthPasswordField(state.oldPassword, viewModel::onOldChange, "当前密码")
        AuthFieldSpacer()
        AuthPasswordField(state.newPassword, viewModel::onNewChange, "新密码")
        AuthFieldSpacer()
        AuthPasswordField(state.confirmPassword, viewModel::onConfirmChange, "确认新密码")
        // MessageEffect gets the current message, which is null when there is nothing to show.
        MessageEffect(state.message)
        Spacer(Modifier.height(24.dp))
        // submit receives onChanged, so the view model decides when to leave the screen; the
        // button is passed the loading flag.
        AuthPrimaryButton("保存", state.loading, { viewModel.submit(onChanged) })
        Spacer(Modifier.height(24.dp))
    }
}
