/*
 * Holds a user record read by me and userInfo, and its nullable fields may be absent.
 */
package com.telbenex.im.core.network

data class UserDto(
    val userId: Long = 0,
    val username: String = "",
    val nickname: String = "",
    val avatar: String? = null,
    val phone: String? = null,
    val email: String? = null,
    val status: Int = 1,
    val isFriend: Boolean = false,
    val remark: String? = null,
    val allowPhoneSearch: Boolean? = null,
    val allowIdSearch: Boolean? = null
)
