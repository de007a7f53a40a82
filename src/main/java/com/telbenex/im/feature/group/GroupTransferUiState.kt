/*
 * Holds the ownership-transfer screen's in-progress flag and pending one-shot message.
 */
package com.telbenex.im.feature.group

data class GroupTransferUiState(
    val operating: Boolean = false,
    val message: String? = null,
)
