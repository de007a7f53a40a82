/*
 * Holds the registration screen's state: the text of each input field with an optional message for
 * it, plus flags for sending the SMS code and for loading.
 */
package com.telbenex.im.feature.auth

/**
 * With all defaults, every field is empty, no message is set, all flags are false and leftSeconds
 * is zero.
 */
data class RegisterUiState(
    val username: String = "",
    val usernameMessage: String? = null,
    val phone: String = "",
    val phoneMessage: String? = null,
    val smsCode: String = "",
    val smsCodeMessage: String? = null,
    val password: String = "",
    val passwordMessage: String? = null,
    val inviteCode: String = "",
    val inviteCodeMessage: String? = null,
    val codeSent: Boolean = false,
    val loading: Boolean = false,
    val sendingCode: Boolean = false,
    val leftSeconds: Int = 0,
    val codeMessage: String? = null,
    val codeMessageIsError: Boolean = false,
    val message: String? = null,
)
