/*
 * Holds one immutable snapshot of a phone-based password reset form, with per-field messages, a
 * countdown and progress flags.
 */
package com.telbenex.im.feature.auth

/**
 * Defaults give an empty form: zero seconds left, nothing in progress, no messages, success false.
 */
data class ForgetPasswordUiState(
    val phone: String = "",
    val phoneMessage: String? = null,
    val code: String = "",
    val password: String = "",
    val passwordMessage: String? = null,
    val leftSeconds: Int = 0,
    val sendingCode: Boolean = false,
    val loading: Boolean = false,
    val codeMessage: String? = null,
    val codeMessageIsError: Boolean = false,
    val message: String? = null,
    val success: Boolean = false
)
