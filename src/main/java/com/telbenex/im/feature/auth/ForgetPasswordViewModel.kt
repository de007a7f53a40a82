/*
 * Holds the state of a password-reset form (phone, SMS code and new password) in one StateFlow,
 * filtering each input as it arrives and storing a message per field. sendCode validates the
 * phone, asks the repository for an SMS code and, on success, starts a countdown that blocks
 * resending while leftSeconds is above zero. reset checks the phone, then the code length, then
 * the password length, and stops at the first failure. Only after all checks pass does it call the
 * repository and run the callback on success, with the loading and sendingCode flags set around
 * each request.
 */
package com.telbenex.im.feature.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telbenex.im.core.di.AppContainer
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ForgetPasswordViewModel : ViewModel() {
    private val repository = AppContainer.authRepository
    private val _state = MutableStateFlow(ForgetPasswordUiState())
    val state: StateFlow<ForgetPasswordUiState> = _state
    private var countdownJob: Job? = null

    fun onPhoneChange(value: String) {
        // Non-digits are dropped and the rest is capped at 11. For example, "138a" becomes "138"
        // with the digits-only message, while 12 digits keep the first 11 and show the length
        // message.
        val digits = value.filter { it.isAsciiDigit() }
        _state.update {
            it.copy(
                phone = digits.take(11),
                phoneMessage = if (digits.length <= 11) {
                    if (digits.length == value.length) null else "手机号只能输入数字"
                } else {
                    "手机号最多输入 11 位"
                },
                codeMessage = null,
                codeMessageIsError = false,
                message = null
            )
        }
    }

    fun onCodeChange(value: String) {
        val digits = value.filter { it.isAsciiDigit() }
        _state.update {
            it.copy(
                code = digits.take(6),
                codeMessage = if (digits.length == value.length) null else "验证码只能输入数字",
                codeMessageIsError = digits.length != value.length,
                message = null
            )
        }
    }

    fun onPasswordChange(value: String) {
        // Spaces and non-ASCII characters are removed from the input rather than rejecting the
        // whole value.
        val filtered = value.filter { it.isAsciiVisibleCharacter() }
        _state.update {
            it.copy(
                password = filtered,
                passwordMessage = if (filtered.length == value.length) null else "新密码只能输入英文字母、数字和符号",
                message = null
            )
        }
    }

    /**
     * Only runs the phone check and records its message; nothing is sent.
     */
    fun validateBeforeSendingCode(): Boolean {
        val error = validatePhone(_state.value.phone)
        _state.update { it.copy(phoneMessage = error, message = null) }
        return error == null
    }

    fun sendCode() {
        val phone = _state.value.phone.trim()
        val error = validatePhone(phone)
        if (error != null) {
            _state.update { it.copy(phoneMessage = error, message = null) }
            return
        }
        // A running countdown blocks resending. This check comes after validation, so phone errors
        // still show.
        if (_state.value.leftSeconds > 0) return
        viewModelScope.launch {
            _state.update { it.copy(sendingCode = true, phoneMessage = null, codeMessage = null, codeMessageIsError = false, message = null) }
            repository.sendForgetPasswordSmsCode(phone)
                .onSuccess {
                    _state.update { state -> state.copy(codeMessage = "验证码已发送，请注意查收", codeMessageIsError = false) }
                    startCountdown()
                }
                .onFailure { throwable ->
                    _state.update { it.copy(codeMessage = throwable.message ?: "验证码发送失败，请稍后重试", codeMessageIsError = true) }
                }
            // This line runs after either branch, so the flag clears on success and on failure.
            _state.update { it.copy(sendingCode = false) }
        }
    }

    fun reset(onSuccess: () -> Unit) {
        val current = _state.value
        val phone = current.phone.trim()
        val phoneError = validatePhone(phone)
        if (phoneError != null) {
            _state.update { it.copy(phoneMessage = phoneError, message = null) }
            return
        }
        // onCodeChange caps the code at 6 digits, so codes of 4 to 6 digits pass this check.
        if (current.code.length < 4) {
            _state.update { it.copy(codeMessage = "请输入验证码", codeMessageIsError = true, message = null) }
            return
        }
        if (current.password.length < 6) {
            _state.update { it.copy(passwordMessage = "密码至少 6 位", message = null) }
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(loading = true, phoneMessage = null, passwordMessage = null, codeMessage = null, codeMessageIsError = false, message = null) }
            repository.forgetPassword(phone, current.code, current.password)
                .onSuccess {
                    _state.update { state -> state.copy(message = "密码已重置", success = true) }
                    // The callback runs inside the coroutine, after the success state is set.
                    onSuccess()
                }
                .onFailure { throwable ->
                    _state.update { it.copy(message = throwable.message ?: "重置失败") }
                }
            _state.update { it.copy(loading = false) }
        }
    }

    private fun startCountdown(seconds: Int = 60) {
        // Cancelling any earlier job ensures only one loop decrements leftSeconds.
        countdownJob?.cancel()
        countdownJob = viewModelScope.launch {
            _state.update { it.copy(leftSeconds = seconds) }
            // The loop re-reads state on each tick, so 60 takes sixty one-second steps down to 0.
            while (_state.value.leftSeconds > 0) {
                delay(1_000)
                _state.update { it.copy(leftSeconds = it.leftSeconds - 1) }
            }
        }
    }

    private fun validatePhone(raw: String): String? {
        val phone = raw.trim()
        return when {
            phone.isBlank() -> "请先输入手机号"
            // The pattern needs 1, then a digit from 3 to 9, then nine more digits, for 11 in
            // total. For example, 13812345678 passes and 12812345678 fails.
            !phone.matches(Regex("^1[3-9]\\d{9}$")) -> "请输入正确的 11 位手机号"
            else -> null
        }
    }

    override fun onCleared() {
        // Cancels the countdown loop when the ViewModel is cleared.
        countdownJob?.cancel()
        super.onCleared()
    }

    private fun Char.isAsciiDigit(): Boolean = this in '0'..'9'

    // Printable ASCII without the space character.
    private fun Char.isAsciiVisibleCharacter(): Boolean = this >= '!' && this <= '~'

}
