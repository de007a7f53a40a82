/*
 * Holds the login form in a StateFlow that the input handlers update as the user types, dropping
 * disallowed characters and clearing any earlier error. login() checks a snapshot of the state in
 * a fixed order (account, password, agreement) and then sets loading. It then calls the repository
 * on viewModelScope. Success runs the caller's callback, failure writes an error message, and
 * loading is reset in finally.
 */
package com.telbenex.im.feature.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telbenex.im.core.di.AppContainer
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class LoginViewModel : ViewModel() {
    private val repository = AppContainer.authRepository

    /**
     * The account field starts with the last logged-in account, or empty when there is none.
     */
    private val _state = MutableStateFlow(
        LoginUiState(account = repository.lastLoginAccount.orEmpty())
    )
    val state: StateFlow<LoginUiState> = _state

    // 手机号 / 账号统一只允许字母和数字，最多 16 位。
    fun onAccountChange(value: String) = _state.update {
        val filtered = value.filter(::isUsernameCharacter)

        // The length check runs on the filtered text before truncation. For example, 20 valid
        // letters keep the first 16 and show the maximum-length message, which takes priority over
        // the invalid-character message.
        it.copy(
            account = filtered.take(16),
            accountMessage = when {
                filtered.length > 16 -> "账号最多输入 16 位"
                filtered.length != value.length -> "手机号或用户名只能输入字母和数字"
                else -> null
            },
            error = null
        )
    }

    // 密码只允许英文字母、数字和符号（可见 ASCII 字符，不含空格）。
    fun onPasswordChange(value: String) = _state.update {
        val filtered = value.filter(::isAsciiVisibleCharacter)

        it.copy(
            password = filtered,
            passwordMessage = if (filtered.length != value.length) {
                "密码只能输入英文字母、数字和符号"
            } else {
                null
            },
            error = null
        )
    }

    fun onAgreeChange(value: Boolean) = _state.update {
        it.copy(agree = value, error = null)
    }

    fun login(onSuccess: () -> Unit) {
        val currentState = _state.value

        // Calls made while a request is in flight are ignored.
        if (currentState.loading) return

        val accountError = validateAccount(currentState)

        if (accountError != null) {
            _state.update { it.copy(accountMessage = accountError, error = null) }
            return
        }

        if (currentState.password.isBlank()) {
            _state.update { it.copy(passwordMessage = "请输入密码", error = null) }
            return
        }

        if (!currentState.agree) {
            _state.update { it.copy(error = "请先阅读并同意用户协议和隐私政策") }
            return
        }

        _state.update {
            it.copy(accountMessage = null, passwordMessage = null, loading = true, error = null)
        }

        // The request sends the snapshot taken before loading was set, so edits made afterwards
        // are not included.
        viewModelScope.launch {
            try {
                repository.login(
                    account = currentState.account,
                    password = currentState.password
                ).onSuccess { onSuccess() }
                    .onFailure { showLoginError(it) }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                showLoginError(error)
            } finally {
                _state.update { it.copy(loading = false) }
            }
        }
    }

    private fun showLoginError(error: Throwable) = _state.update {
        // When the exception has no message, a generic retry message is shown.
        it.copy(error = error.message ?: "登录失败，请稍后重试")
    }

    private fun validateAccount(state: LoginUiState): String? {
        val account = state.account

        return when {
            account.isBlank() -> "请输入手机号或用户名"
            account.any { !isUsernameCharacter(it) } -> "手机号或用户名只能输入字母和数字"
            // An 11-digit phone number falls inside this range, so it needs no separate check.
            account.length !in 4..16 -> "请输入4-16位用户名或11位手机号"
            else -> null
        }
    }

    private fun isAsciiVisibleCharacter(character: Char): Boolean {
        return character.code in 0x21..0x7E
    }

    private fun isUsernameCharacter(character: Char): Boolean {
        return character in 'a'..'z' ||
            character in 'A'..'Z' ||
            character in '0'..'9'
    }

}
