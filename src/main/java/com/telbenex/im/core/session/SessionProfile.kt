package com.telbenex.im.core.session

/**
 * The signed-in account as the screens show it. Blank fields mean "not known", so callers fall
 * back with ifBlank.
 */
data class SessionProfile(
    val uid: Long = 0L,
    val username: String = "",
    val nickname: String = "",
    val avatar: String = "",
    val phone: String = "",
)
