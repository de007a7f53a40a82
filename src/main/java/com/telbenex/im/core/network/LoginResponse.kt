/*
 * Every field is nullable: a token, a user under either user or userInfo, and an id under either
 * uid or userId.
 */
package com.telbenex.im.core.network

data class LoginResponse(
    val token: String? = null,
    val user: UserDto? = null,
    val userInfo: UserDto? = null,
    val uid: Long? = null,
    val userId: Long? = null
)
