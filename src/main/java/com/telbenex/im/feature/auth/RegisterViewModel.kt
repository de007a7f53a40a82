/*
 * Holds the registration form as a StateFlow of RegisterUiState and drives it through input
 * filtering, SMS code sending and account creation. Each update method filters the typed text,
 * stores the cleaned value with a per-field message and clears stale messages. Changing the phone
 * or invite code also cancels the countdown and drops the sent code. sendCode needs a captcha flag
 * and a valid phone, asks the repository for a code, and sets codeSent and starts a 60-second
 * countdown only if the form still matches what was sent. register validates the form, including
 * that a code was sent, then registers and logs in before calling onSuccess.
 */
package com.telbenex.im.feature.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telbenex.im.core.di.AppContainer
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class RegisterViewModel() : ViewModel() {
    /**
     * The repository is read from AppContainer when the view model is built, and every network
     * call below goes through it.
     */
    private val repository = AppContainer.authRepository

    private val _state = MutableStateFlow(RegisterUiState())
    /**
     * Holds the one running countdown. startCountdown replaces it, and changing the phone or
     * invite code cancels it so the resend lock ends early.
     */
    private var countdownJob: Job? = null

    /**
     * Exposed as the read-only StateFlow type so callers can observe the form but change it only
     * through the methods below.
     */
    val state: StateFlow<RegisterUiState> = _state

    fun updateUsername(value: String) {
        val filtered = value.filter { it.isUsernameCharacter() }
        _state.update { current ->
            current.copy(
                username = filtered.take(16),
                usernameMessage = when {
                    // Invalid characters are dropped first, and the length check looks at what
                    // remains. Typing 18 letters keeps the first 16 and shows the length message,
                    // which wins over the invalid-character message when both apply.
                    filtered.length > 16 -> "用户名长度需为 4-16 位"
                    filtered.length != value.length -> "用户名只能输入英文字母和数字"
                    else -> null
                },
                codeMessage = null,
                codeMessageIsError = false,
                message = null
            )
        }
    }

    fun updatePhone(value: String) {
        val digits = value.filter { it.isAsciiDigit() }
        val filtered = digits.take(11)
        // The comparison uses the filtered and truncated value, so typing a 12th digit or a space
        // leaves the phone unchanged and keeps the sent code and countdown.
        val phoneChanged = filtered != _state.value.phone
        if (phoneChanged) {
            countdownJob?.cancel()
        }

        // A different phone makes the earlier SMS code useless. The code, codeSent and leftSeconds
        // are reset, so register fails its codeSent check until a new code is sent.
        _state.update { current ->
            current.copy(
                phone = filtered,
                phoneMessage = when {
                    digits.length > 11 -> "手机号最多输入 11 位"
                    // Example: pasting "138 0013 8000" keeps "13800138000" but shows the
                    // digits-only message, because 11 differs from the raw 13 characters.
                    digits.length != value.length -> "手机号只能输入数字"
                    else -> null
                },
                smsCode = if (phoneChanged) "" else current.smsCode,
                smsCodeMessage = null,
                codeSent = if (phoneChanged) false else current.codeSent,
                leftSeconds = if (phoneChanged) 0 else current.leftSeconds,
                codeMessage = null,
                codeMessageIsError = false,
                message = null
            )
        }
    }

    fun updateSmsCode(value: String) {
        val filtered = value.filter { it.isAsciiDigit() }
        _state.update {
            it.copy(
                smsCode = filtered.take(6),
                smsCodeMessage = if (filtered.length != value.length) "验证码只能输入数字" else null,
                message = null
            )
        }
    }

    fun updatePassword(value: String) {
        // Keeps printable ASCII from '!' to '~', so spaces and non-ASCII characters are dropped.
        // There is no length cap here; the minimum length is checked only in validate.
        val filtered = value.filter { it.isAsciiVisibleCharacter() }
        _state.update {
            it.copy(
                password = filtered,
                passwordMessage = if (filtered.length != value.length) {
                    "密码只能输入英文字母、数字和符号"
                } else {
                    null
                },
                message = null
            )
        }
    }

    fun updateInviteCode(value: String) {
        val filtered = value.filter { it.isAsciiVisibleCharacter() }
        // The SMS code is requested for a phone and invite code pair, so a changed invite code
        // resets the code state the same way updatePhone does.
        val inviteCodeChanged = filtered != _state.value.inviteCode
        if (inviteCodeChanged) {
            countdownJob?.cancel()
        }
        _state.update {
            it.copy(
                smsCode = if (inviteCodeChanged) "" else it.smsCode,
                smsCodeMessage = null,
                inviteCode = filtered,
                inviteCodeMessage = if (filtered.length != value.length) {
                    "邀请码不能输入中文或空格"
                } else {
                    null
                },
                codeSent = if (inviteCodeChanged) false else it.codeSent,
                leftSeconds = if (inviteCodeChanged) 0 else it.leftSeconds,
                codeMessage = null,
                codeMessageIsError = false,
                message = null
            )
        }
    }

    /**
     * Checks only the phone, sets or clears phoneMessage and reports whether the check passed.
     * Unlike sendCode, it ignores the busy flag, the countdown and the captcha.
     */
    fun validateBeforeSendingCode(): Boolean {
        val fieldError = validateSendCodeFields(_state.value)
        _state.update {
            it.copy(
                phoneMessage = fieldError,
                codeMessage = null,
                codeMessageIsError = false,
                message = null
            )
        }
        return fieldError == null
    }

    fun sendCode(captchaVerified: Boolean = false) {
        val current = _state.value
        // While a request is in flight or a countdown is running, repeat calls do nothing, before
        // the captcha or the phone is even looked at.
        if (current.sendingCode || current.leftSeconds > 0) return

        if (!captchaVerified) {
            _state.update {
                it.copy(
                    codeMessage = "请先完成安全验证",
                    codeMessageIsError = true,
                    message = null
                )
            }
            return
        }

        // Validated against the snapshot read above. The error is shown both under the phone field
        // and in the code message area.
        val sendCodeError = validateSendCodeFields(current)
        if (sendCodeError != null) {
            _state.update {
                it.copy(
                    phoneMessage = sendCodeError,
                    codeMessage = sendCodeError,
                    codeMessageIsError = true,
                    message = null
                )
            }
            return
        }

        // The trimmed values are captured so the response can be compared with whatever the form
        // holds when it arrives.
        val phone = current.phone.trim()
        val inviteCode = current.inviteCode.trim()
        _state.update {
            it.copy(
                sendingCode = true,
                codeMessage = null,
                codeMessageIsError = false,
                message = null
            )
        }

        viewModelScope.launch {
            try {
                val result = repository.sendRegisterSmsCode(
                    phone = phone,
                    inviteCode = inviteCode
                )
                result.onSuccess { message ->
                    // The form may have changed while the request was in flight.
                    val currentPhone = _state.value.phone.trim()
                    val currentInviteCode = _state.value.inviteCode.trim()
                    // Example: if the user changes the phone from 13800138000 to 13900139000
                    // during the request, the match fails, codeSent stays false and no countdown
                    // starts, so a new code must be requested.
                    val matchesCurrentForm = currentPhone == phone &&
                            currentInviteCode == inviteCode
                    _state.update {
                        it.copy(
                            codeSent = matchesCurrentForm,
                            codeMessage = if (matchesCurrentForm) {
                                "验证码已发送，请注意查收"
                            } else {
                                "手机号或邀请码已变化，请重新获取验证码"
                            },
                            codeMessageIsError = !matchesCurrentForm
                        )
                    }
                    if (matchesCurrentForm) {
                        startCountdown()
                    }
                }.onFailure { throwable ->
                    handleSendCodeFailure(throwable)
                }
            } catch (throwable: CancellationException) {
                // Cancellation of viewModelScope is rethrown so it ends the coroutine instead of
                // being shown as a send failure. The finally block still clears sendingCode.
                throw throwable
            } catch (throwable: Exception) {
                // Exceptions thrown by the repository call, as opposed to a failed Result, are
                // reported the same way through handleSendCodeFailure.
                handleSendCodeFailure(throwable)
            } finally {
                _state.update { it.copy(sendingCode = false) }
            }
        }
    }

    fun register(onSuccess: () -> Unit) {
        val current = _state.value
        // Ignored while a registration is already running.
        if (current.loading) return
        // The username is checked first and on its own, so its error is shown without running the
        // other checks.
        val usernameError = validateUsername(current.username)
        if (usernameError != null) {
            _state.update {
                it.copy(
                    usernameMessage = usernameError,
                    message = null
                )
            }
            return
        }
        // validate reports one error at a time. Its field decides whether the message goes under
        // the SMS code, under the password or into the general message.
        val validationError = validate(current)
        if (validationError != null) {
            _state.update {
                when (validationError.field) {
                    RegisterField.SMS_CODE -> it.copy(
                        smsCodeMessage = validationError.message,
                        message = null
                    )

                    RegisterField.PASSWORD -> it.copy(
                        passwordMessage = validationError.message,
                        message = null
                    )

                    RegisterField.GENERAL -> it.copy(
                        message = validationError.message
                    )
                }
            }
            return
        }

        // The request values come from the snapshot taken at the start, not from the state when
        // the coroutine runs.
        _state.update {
            it.copy(
                loading = true,
                usernameMessage = null,
                message = null
            )
        }

        viewModelScope.launch {
            try {
                val registerResult = repository.register(
                    username = current.username.trim(),
                    password = current.password,
                    phone = current.phone.trim(),
                    smsCode = current.smsCode.trim(),
                    inviteCode = current.inviteCode.trim(),
                    null,
                    null
                )
                // Registration is followed by a login with the same credentials. onSuccess runs
                // only when both succeed; if the login fails, the account stays registered and a
                // message is shown.
                registerResult.onSuccess {
                    val loginResult = repository.login(current.username.trim(), current.password)
                    loginResult.onSuccess {
                        onSuccess()
                    }.onFailure { throwable ->
                        _state.update { it.copy(message = throwable.message ?: "注册成功，自动登录失败") }
                    }
                }.onFailure { throwable ->
                    _state.update { it.copy(message = throwable.message ?: "注册失败") }
                }
            } catch (throwable: CancellationException) {
                throw throwable
            } catch (throwable: Exception) {
                _state.update { it.copy(message = throwable.message ?: "注册失败，请稍后重试") }
            } finally {
                // loading is cleared on every outcome, which reopens the guard at the top of
                // register.
                _state.update { it.copy(loading = false) }
            }
        }
    }

    private fun validate(state: RegisterUiState): RegisterValidationError? {
        // Checks run in a fixed order and the first failure wins: blank phone, no code sent, phone
        // format, SMS code length, password length, then the letter and digit mix.
        if (state.phone.isBlank()) {
            return RegisterValidationError(RegisterField.GENERAL, "请填写完整的必填信息")
        }
        if (!state.codeSent) {
            return RegisterValidationError(RegisterField.GENERAL, "请先获取短信验证码")
        }
        if (!isValidPhone(state.phone.trim())) {
            return RegisterValidationError(RegisterField.GENERAL, "手机号格式不正确")
        }
        if (state.smsCode.length != 6) {
            return RegisterValidationError(RegisterField.SMS_CODE, "请输入 6 位短信验证码")
        }
        if (state.password.length < 6) {
            return RegisterValidationError(RegisterField.PASSWORD, "密码至少 6 位")
        }

        // Example: "abcdef" passes the length check but has no digit, so it reaches the final
        // error, while "abc123" returns null.
        if (state.password.any { it.isAsciiLetter() } && state.password.any { it.isAsciiDigit() }) {
            return null
        }

        return RegisterValidationError(RegisterField.PASSWORD, "密码需同时包含字母和数字")
    }

    /**
     * updateUsername already filters characters and caps the length at 16, so for values entered
     * through it only the blank and shorter-than-4 checks can fail.
     */
    private fun validateUsername(username: String): String? {
        return when {
            username.isBlank() -> "请输入用户名"
            !username.all { it.isUsernameCharacter() } -> "用户名只能输入英文字母和数字"
            username.length !in 4..16 -> "用户名长度需为 4-16 位"
            else -> null
        }
    }

    /**
     * Shared by validateBeforeSendingCode and sendCode, so both report the same phone errors.
     */
    private fun validateSendCodeFields(state: RegisterUiState): String? {
        val phone = state.phone.trim()
        return when {
            phone.isBlank() -> "请先输入手机号"
            !isValidPhone(phone) -> "请输入正确的 11 位手机号"
            else -> null
        }
    }

    private fun isValidPhone(phone: String): Boolean {
        // Accepts exactly 11 digits that start with 1 and have a second digit from 3 to 9. For
        // example, "13800138000" passes, and "12345678901" fails on its second digit.
        return phone.matches(Regex("^1[3-9]\\d{9}$"))
    }

    private fun handleSendCodeFailure(throwable: Throwable) {
        // A failure without a message falls back to the generic text. codeSent and the countdown
        // are left unchanged.
        val message = throwable.message ?: "验证码发送失败，请稍后重试"
        _state.update {
            it.copy(
                codeMessage = message,
                codeMessageIsError = true
            )
        }
    }

    /**
     * Sets leftSeconds to 60, 59 and so on down to 1, one second apart, then to 0, and sendCode
     * returns early while the value is above 0. Any earlier countdown is cancelled first so two
     * loops never write leftSeconds at the same time.
     */
    private fun startCountdown() {
        countdownJob?.cancel()
        countdownJob = viewModelScope.launch {
            for (seconds in 60 downTo 1) {
                _state.update { it.copy(leftSeconds = seconds) }
                delay(1000)
            }
            _state.update { it.copy(leftSeconds = 0) }
        }
    }

    /**
     * ASCII only, unlike Char.isDigit, which also accepts other Unicode digits such as full-width
     * ones.
     */
    private fun Char.isAsciiDigit(): Boolean = this in '0'..'9'

    private fun Char.isAsciiLetter(): Boolean = this in 'a'..'z' || this in 'A'..'Z'

    private fun Char.isAsciiVisibleCharacter(): Boolean = this in '!'..'~'

    private fun Char.isUsernameCharacter(): Boolean {
        return this.isAsciiLetter() || this.isAsciiDigit()
    }

}
