/*
 * Holds the group QR screen's content, its loading and saving flags, and a pending message.
 */
package com.telbenex.im.feature.group

data class GroupQrUiState(
    val qrContent: String = "",
    val loading: Boolean = true,
    val saving: Boolean = false,
    val message: String? = null,
)
