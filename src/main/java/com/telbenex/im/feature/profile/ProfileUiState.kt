/*
 * Immutable snapshot of the profile screen: user fields, a loading flag and a one-shot message.
 */
package com.telbenex.im.feature.profile

data class ProfileUiState(
    val uid: Long = 0,
    val username: String = "",
    val nickname: String = "",
    val avatar: String = "",
    val phone: String = "",
    val loading: Boolean = false,
    val message: String? = null
)
