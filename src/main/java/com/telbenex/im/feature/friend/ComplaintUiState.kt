/*
 * Complaint screen state: the editable draft, the submitting flag, progress text, the current
 * error, and the receipt id once the complaint is submitted.
 */
package com.telbenex.im.feature.friend

import com.telbenex.im.domain.model.ComplaintDraft

data class ComplaintUiState(
    val draft: ComplaintDraft = ComplaintDraft(),
    val submitting: Boolean = false,
    val progress: String = "",
    val error: String? = null,
    val receiptId: String? = null
)
