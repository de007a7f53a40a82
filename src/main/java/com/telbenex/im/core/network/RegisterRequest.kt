/*
 * Registration payload where inviteCode must be passed explicitly, even as null; email, nickname
 * and avatar default to null, scene to "register".
 */
package com.telbenex.im.core.network

data class RegisterRequest(
    val username: String,
    val password: String,
    val phone: String,
    val smsCode: String,
    val inviteCode: String?,
    val scene: String = "register",
    val email: String? = null,
    val nickname: String? = null,
    val avatar: String? = null
)
