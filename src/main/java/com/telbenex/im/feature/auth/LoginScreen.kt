/*
 * Renders the login form from a LoginViewModel's state and sends every edit back through the view
 * model's change handlers. Data flows one way: the view model emits a LoginUiState, the screen
 * recomposes from it, and input events call onAccountChange, onPasswordChange or onAgreeChange.
 * Navigation callbacks come from the caller, and onLoginSuccess is handed to viewModel.login
 * rather than called here.
 */
package com.telbenex.im.feature.auth

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.telbenex.im.ui.feedback.MessageEffect

@Composable
fun LoginScreen(
    onLoginSuccess: () -> Unit,
    onRegister: () -> Unit,
    onForgetPassword: () -> Unit = {},
    onOpenUserAgreement: () -> Unit = {},
    onOpenPrivacyPolicy: () -> Unit = {},
    viewModel: LoginViewModel = viewModel(),
) {
    // Each new emission triggers recomposition, so every field below reads the same consistent
    // snapshot.
    val state by viewModel.state.collectAsState()

    AuthLoginScaffold {
        AuthBrandHeader()

        Spacer(Modifier.height(32.dp))

        AuthInputField(
            value = state.account,
            onValueChange = viewModel::onAccountChange,
            placeholder = "手机号或用户名",
            icon = AuthFieldIcons.Person,
            keyboardType = KeyboardType.Ascii,
        )
        // The spacer sits inside the let, so no gap appears when there is no message.
        state.accountMessage?.let { accountMessage ->
            Spacer(Modifier.height(6.dp))
            AuthMessageText(accountMessage, isError = true)
        }

        Spacer(Modifier.height(12.dp))
        AuthPasswordField(
            value = state.password,
            onValueChange = viewModel::onPasswordChange,
            placeholder = "密码",
        )
        state.passwordMessage?.let { passwordMessage ->
            Spacer(Modifier.height(6.dp))
            AuthMessageText(passwordMessage, isError = true)
        }

        AuthLinkButton(
            text = "忘记密码？",
            onClick = onForgetPassword,
            enabled = true,
            underline = true,
        )

        AuthAgreementRow(
            checked = state.agree,
            onCheckedChange = viewModel::onAgreeChange,
            onOpenUserAgreement = onOpenUserAgreement,
            onOpenPrivacyPolicy = onOpenPrivacyPolicy,
        )

        MessageEffect(state.error)

        Spacer(Modifier.height(20.dp))

        // The range is inclusive: a 3-character account such as "abc" disables the button, while
        // "alice" (5) passes if the password has a non-whitespace character and the agreement box
        // is checked.
        val canLogin = state.account.length in 4..16 &&
            state.password.isNotBlank() &&
            state.agree
        AuthPrimaryButton(
            text = "登录",
            loading = state.loading,
            onClick = { viewModel.login(onLoginSuccess) },
            enabled = canLogin,
        )

        AuthLinkButton(
            text = "没有账号？立即注册",
            onClick = onRegister,
        )

        Spacer(Modifier.height(16.dp))
    }
}
