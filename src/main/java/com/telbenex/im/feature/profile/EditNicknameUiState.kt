/*
 * Immutable nickname-edit screen state: draft text, save progress, success flag and last error.
 */
package com.telbenex.im.feature.profile

data class EditNicknameUiState(
    val nickname: String = "",
    val saving: Boolean = false,
    val saved: Boolean = false,
    val error: String? = null,
)
