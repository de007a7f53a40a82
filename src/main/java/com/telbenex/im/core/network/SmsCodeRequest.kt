/*
 * Carries a phone number, a scene defaulting to "register", and an optional invite code.
 */
package com.telbenex.im.core.network

data class SmsCodeRequest(
    val phone: String,
    val scene: String = "register",
    val inviteCode: String? = null
)
