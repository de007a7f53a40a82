/*
 * Composable screen for resetting the login password by phone verification. Its phone, code and
 * new-password fields read from the ForgetPasswordViewModel's state flow and send each edit back
 * to the view model. Requesting a code takes two steps: the view model's validateBeforeSendingCode
 * must pass, and then the captcha dialog must be confirmed before sendCode runs. Submitting hands
 * onResetSuccess to reset, which decides when to call it.
 */
package com.telbenex.im.feature.auth

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.telbenex.im.ui.feedback.MessageEffect

@Composable
fun ForgetPasswordScreen(
    onBack: () -> Unit,
    onResetSuccess: () -> Unit,
    viewModel: ForgetPasswordViewModel = viewModel()
) {
    // Each new state emitted by the view model recomposes the whole screen.
    val state by viewModel.state.collectAsState()
    // Captcha visibility lives here rather than in the view model, and plain remember loses it on
    // configuration change.
    var showCaptcha by remember { mutableStateOf(false) }
    AuthScreenScaffold(title = "找回密码", onBack = onBack) {
        AuthHintText("通过手机号验证后重置登录密码")
        Spacer(Modifier.height(16.dp))
        AuthInputField(
            state.phone,
            viewModel::onPhoneChange,
            "手机号",
            AuthFieldIcons.Phone,
            keyboardType = KeyboardType.Phone
        )
        state.phoneMessage?.let {
            Spacer(Modifier.height(6.dp))
            AuthMessageText(it, true)
        }
        AuthFieldSpacer()
        AuthCodeFieldRow(
            state.code,
            viewModel::onCodeChange,
            state.sendingCode,
            state.leftSeconds,
            { if (viewModel.validateBeforeSendingCode()) showCaptcha = true },
            "验证码"
        )
        // Code and general messages go to MessageEffect instead of inline text under a field.
        MessageEffect(state.codeMessage)
        AuthFieldSpacer()
        AuthPasswordField(
            state.password,
            viewModel::onPasswordChange,
            "新密码"
        )
        state.passwordMessage?.let {
            Spacer(Modifier.height(6.dp))
            AuthMessageText(it, true)
        }
        MessageEffect(state.message)
        Spacer(Modifier.height(24.dp))
        AuthPrimaryButton(
            "重置密码",
            state.loading,
            { viewModel.reset(onResetSuccess) })
        Spacer(Modifier.height(24.dp))
    }
    // Dismissing only hides the dialog, while confirming hides it and then requests the code.
    if (showCaptcha) {
        AuthCaptchaDialog(
            onDismiss = { showCaptcha = false },
            onConfirm = {
                showCaptcha = false
                viewModel.sendCode()
            }
        )
    }
}
