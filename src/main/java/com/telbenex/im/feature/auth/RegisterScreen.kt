/*
 * Renders the phone-number registration screen in Compose, driven by the state that
 * RegisterViewModel exposes. The phone and optional invite-code fields come first. The send-code
 * button asks the view model to validate, and only on success opens a captcha dialog whose
 * confirmation calls sendCode. After the state reports codeSent, the SMS code, username and
 * password fields and the register button appear. Per-field errors come from nullable message
 * fields, and captcha visibility is kept locally rather than in the view model.
 */
package com.telbenex.im.feature.auth

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Sms
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.telbenex.im.feature.browser.openInAppBrowser
import com.telbenex.im.ui.feedback.MessageEffect

private const val CUSTOMER_SERVICE_URL = "https://support.example/g/6666"

@Composable
fun RegisterScreen(
    onBack: () -> Unit,
    onRegisterSuccess: () -> Unit,
    viewModel: RegisterViewModel = viewModel()
) {
    // collectAsState recomposes the screen each time the view model publishes a new state object.
    val uiState by viewModel.state.collectAsState()
    val context = LocalContext.current
    // Held with remember rather than rememberSaveable, so the dialog flag does not survive
    // recreation of the composition.
    var showCaptcha by remember { mutableStateOf(false) }
    AuthScreenScaffold("注册新用户", onBack) {
        AuthSectionTitle("验证手机号")
        Spacer(Modifier.height(12.dp))
        AuthInputField(
            uiState.phone,
            viewModel::updatePhone,
            "手机号",
            AuthFieldIcons.Phone,
            keyboardType = KeyboardType.Phone
        )
        // An error line appears only while the view model holds a non-null message for this field.
        uiState.phoneMessage?.let { msg ->
            Spacer(Modifier.height(6.dp))
            AuthMessageText(msg, isError = true)
        }
        AuthFieldSpacer()
        AuthInputField(
            uiState.inviteCode,
            viewModel::updateInviteCode,
            "邀请码（选填）",
            AuthFieldIcons.Invite,
            keyboardType = KeyboardType.Ascii
        )
        uiState.inviteCodeMessage?.let { msg ->
            Spacer(Modifier.height(6.dp))
            AuthMessageText(msg, isError = true)
        }
        // Opens the support page in the in-app browser, using the composition's context.
        AuthLinkButton(
            text = "需要帮助？联系客服",
            onClick = { openInAppBrowser(context, CUSTOMER_SERVICE_URL) },
            centered = true,
            underline = true
        )
        Spacer(Modifier.height(16.dp))
        AuthPrimaryButton(
            text = when {
                uiState.leftSeconds > 0 -> "${uiState.leftSeconds}s 后可重新获取"
                uiState.codeSent -> "重新获取验证码"
                else -> "获取验证码"
            },
            loading = uiState.sendingCode,
            enabled = uiState.leftSeconds == 0,
            onClick = {
                if (viewModel.validateBeforeSendingCode()) {
                    // Validation runs before the captcha, so an invalid phone number never opens
                    // the dialog.
                    showCaptcha = true
                }
            }
        )
        // Shows feedback from the send-code request, separate from the registration outcome shown
        // further down.
        MessageEffect(uiState.codeMessage)
        // The account section stays hidden until a code has been sent.
        if (uiState.codeSent) {
            Spacer(Modifier.height(24.dp))
            AuthSectionTitle("设置账号")
            Spacer(Modifier.height(12.dp))
            AuthInputField(
                uiState.smsCode,
                viewModel::updateSmsCode,
                "6位短信验证码",
                Icons.Default.Sms,
                keyboardType = KeyboardType.Number
            )
            uiState.smsCodeMessage?.let { msg ->
                Spacer(Modifier.height(6.dp))
                AuthMessageText(msg, isError = true)
            }
            AuthFieldSpacer()
            AuthInputField(
                uiState.username,
                viewModel::updateUsername,
                "用户名（4-16位字母或数字）",
                AuthFieldIcons.Person,
                keyboardType = KeyboardType.Ascii
            )
            uiState.usernameMessage?.let { msg ->
                Spacer(Modifier.height(6.dp))
                AuthMessageText(msg, isError = true)
            }
            AuthFieldSpacer()
            AuthPasswordField(
                uiState.password,
                viewModel::updatePassword,
                "密码（至少6位，包含字母和数字）"
            )
            uiState.passwordMessage?.let { msg ->
                Spacer(Modifier.height(6.dp))
                AuthMessageText(msg, isError = true)
            }
            MessageEffect(uiState.message)
            Spacer(Modifier.height(24.dp))
            AuthPrimaryButton(
                text = "注册并登录",
                loading = uiState.loading,
                onClick = { viewModel.register(onRegisterSuccess) }
            )
        }
        Spacer(Modifier.height(24.dp))
    }
    // Drawn outside the scaffold content. Confirming hides the dialog and then sends the code
    // flagged as captcha-verified, while dismissing sends nothing.
    if (showCaptcha) {
        AuthCaptchaDialog(
            onDismiss = { showCaptcha = false },
            onConfirm = {
                showCaptcha = false
                viewModel.sendCode(captchaVerified = true)
            }
        )
    }
}
