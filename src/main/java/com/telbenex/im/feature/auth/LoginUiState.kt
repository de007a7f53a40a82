/*
 * Immutable snapshot of the login form, where a null message or error means nothing to show.
 */
package com.telbenex.im.feature.auth

data class LoginUiState(
    val account: String = "",
    val accountMessage: String? = null,
    val password: String = "",
    val passwordMessage: String? = null,
    val agree: Boolean = false,
    val loading: Boolean = false,
    val error: String? = null,
)
