package com.telbenex.im.core.network

/**
 * scene defaults to "forgetPwd", so callers set only phone, code and newPassword.
 */
data class ForgetPasswordRequest(
    val phone: String,
    val scene: String = "forgetPwd",
    val code: String,
    val newPassword: String
)
