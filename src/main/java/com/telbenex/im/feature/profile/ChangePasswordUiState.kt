/*
 * Holds the form inputs, the loading flag and an optional message, defaulting to empty, false and
 * null.
 */
package com.telbenex.im.feature.profile

data class ChangePasswordUiState(
    val oldPassword: String = "",
    val newPassword: String = "",
    val confirmPassword: String = "",
    val loading: Boolean = false,
    val message: String? = null
)
