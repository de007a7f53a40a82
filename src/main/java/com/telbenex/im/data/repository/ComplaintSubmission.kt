/*
 * Declares complaint submission as two suspend steps: evidence upload, then a final submit
 * returning a string.
 */
package com.telbenex.im.data.repository

import com.telbenex.im.domain.model.ComplaintDraft

interface ComplaintSubmission {
    suspend fun uploadEvidence(uri: String): String

    suspend fun submit(
        targetId: Long,
        draft: ComplaintDraft,
        evidenceUrls: List<String>,
        requestId: String,
    ): String
}
