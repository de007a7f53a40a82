/*
 * Complaint body naming one target user, with evidence URLs and clientRequestId.
 */
package com.telbenex.im.core.network

data class ComplaintSubmitRequest(
    val targetUserId: Long,
    val category: String,
    val content: String,
    val evidenceUrls: List<String>,
    val clientRequestId: String
)
