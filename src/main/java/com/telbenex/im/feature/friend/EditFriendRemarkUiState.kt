/*
 * Remark editing screen state: the remark text, saving and saved flags, and an error.
 */
package com.telbenex.im.feature.friend

data class EditFriendRemarkUiState(val remark: String = "", val saving: Boolean = false, val saved: Boolean = false, val error: String? = null)
